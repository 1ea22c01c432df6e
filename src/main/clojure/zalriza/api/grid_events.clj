;; Streams a project's grid events to HTTP clients as Server-Sent Events. Each request gets its own
;; manifold stream, and a core.async go-loop moves events from a project subscription channel into
;; that stream as text. If 30 seconds pass with no event, it sends a keep-alive comment instead.
;; Closing the stream unsubscribes the channel.
(ns zalriza.api.grid-events
  "Server-Sent Events (SSE) endpoint for real-time grid updates.

   Clients can connect to receive notifications when grids are created,
   updated, or deleted within a specific project."
  (:require [yada.resource :refer [resource]]
            [zalriza.events.grid-events :as events]
            [manifold.stream :as s]
            [manifold.deferred :as d]
            [clojure.core.async :as async]
            [clojure.edn :as edn]
            [byte-streams :as bs]))

(defn format-sse-event
  "Format an event as SSE data.
   SSE format:
   event: <event-type>
   data: <json-or-edn-data>

   (blank line to end message)"
  [{:keys [type org-id project-id grid-id data timestamp client-id] :as event}]
  ;; The payload is EDN from pr-str, not JSON. :client-id is added only when it is non-nil, so a
  ;; nil client-id leaves a map of five keys.
  (let [event-data (pr-str (cond-> {:org-id org-id
                                    :project-id project-id
                                    :grid-id grid-id
                                    :data data
                                    :timestamp timestamp}
                             client-id (assoc :client-id client-id)))]
    ;; name drops the colon, so :grid-updated becomes "event: grid-updated". The trailing blank
    ;; line ends the message.
    (str "event: " (name type) "\n"
         "data: " event-data "\n\n")))

(defn format-sse-comment
  "Format an SSE comment (used for keep-alive)."
  [text]
  (str ": " text "\n\n"))

(defn create-sse-stream
  "Create a manifold stream that emits SSE-formatted events for a project.

   The stream will:
   1. Send an initial 'connected' comment
   2. Forward all grid events for the specified project
   3. Clean up resources when the stream is closed"
  [org-id project-id]
  (let [;; Create output stream
        output-stream (s/stream 10)

        ;; Subscribe to grid events
        event-ch (events/subscribe-project org-id project-id)

        ;; Setup keep-alive (send comment every 30 seconds to keep connection alive)
        keep-alive-ms 30000]

    ;; Send initial connection comment
    (s/put! output-stream (format-sse-comment "connected"))

    ;; Background process to forward events to stream
    (async/go-loop []
      ;; A fresh timeout is made on each pass, so the keep-alive fires only after 30 seconds
      ;; without an event, not on a fixed schedule.
      (let [timeout-ch (async/timeout keep-alive-ms)
            [v ch] (async/alts! [event-ch timeout-ch])]
        ;; A nil value from event-ch means the subscription has closed, so that case falls to :else
        ;; and the loop stops without recurring.
        (cond
          ;; Received an event
          (and (= ch event-ch) v)
          (do
            (s/put! output-stream (format-sse-event v))
            (recur))

          ;; Timeout - send keep-alive
          (= ch timeout-ch)
          (do
            (s/put! output-stream (format-sse-comment "keep-alive"))
            (recur))

          ;; Channel closed
          :else
          nil)))

    ;; Register cleanup when stream closes
    (s/on-closed output-stream
                 ;; Unsubscribing with this exact channel removes only this connection's
                 ;; subscription.
                 (fn []
                   (events/unsubscribe-project org-id project-id event-ch)))

    output-stream))

(defn grid-events-handler
  "Ring handler for SSE endpoint. Extracts org-id and project-id from route-params."
  [request]
  ;; The body maps every SSE string to a byte array as the server reads it from the stream.
  (let [{:keys [org-id project-id]} (:route-params request)
        ;; Create the SSE stream
        output-stream (create-sse-stream org-id project-id)]

    ;; Return Ring response with streaming body
    {:status 200
     :headers {"Content-Type" "text/event-stream; charset=utf-8"
               "Cache-Control" "no-cache"
               "Connection" "keep-alive"
               "Access-Control-Allow-Origin" "*"}
     :body (s/map bs/to-byte-array output-stream)}))

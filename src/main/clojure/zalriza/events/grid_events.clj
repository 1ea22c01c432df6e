;; Routes grid change events to subscribers, keyed by [org-id project-id], through core.async
;; channels. subscribe-project makes a channel and adds it to the shared listeners atom, the emit
;; helpers build an event map and pass it to emit!, and emit! puts it on every channel registered
;; under that project. unsubscribe-project removes the channel and closes it. Because listeners is
;; held by defonce, reloading the namespace keeps existing subscriptions.
(ns ^{:doc "Event bus for grid changes. Allows subscribers to receive notifications
   when grids are created, updated, or deleted.

   Uses an atom-based listener registry for robustness across REPL reloads."}
  zalriza.events.grid-events
  (:require [clojure.core.async :as async :refer [chan put! close!]]))

;; Event types
(def event-types
  #{:grid-created
    :grid-updated
    :grid-deleted})

;; Listener registry: {[org-id project-id] #{chan1 chan2 ...}}
;; Using defonce ensures the atom persists across namespace reloads
(defonce listeners (atom {}))

;; Returns the stamped event, so callers get the same map that subscribers receive.
(defn emit!
  "Emit a grid event. Event should contain:
   - :type      - one of :grid-created, :grid-updated, :grid-deleted
   - :org-id    - organization ID
   - :project-id - project ID
   - :grid-id   - grid ID
   - :data      - (optional) event payload data
   - :timestamp - (optional) will be added if not present"
  [{:keys [type org-id project-id grid-id] :as event}]
  {:pre [(event-types type)
         ;; The set lookup above rejects any type not in event-types, and these checks reject nil
         ;; ids; while assertions are on, a failing event throws AssertionError before anything is
         ;; sent.
         (some? org-id)
         (some? project-id)
         (some? grid-id)]}
  ;; A caller-supplied timestamp is kept; a nil or absent one becomes the current time.
  (let [event-with-ts (assoc event :timestamp (or (:timestamp event) (java.util.Date.)))
        key [org-id project-id]
        channels (get @listeners key #{})]
    ;; put! does not block, so one slow subscriber cannot hold up the emitter; a project with no
    ;; listeners gets an empty set and nothing is sent.
    (doseq [ch channels]
      (put! ch event-with-ts))
    event-with-ts))

(defn subscribe-project
  "Subscribe to grid events for a specific project.
   Returns a channel that will receive events for [org-id project-id].
   Caller is responsible for calling unsubscribe-project when done."
  [org-id project-id]
  ;; A buffer of 100 lets a subscriber fall that many events behind before puts start waiting.
  (let [ch (chan 100) ; Buffered channel
        key [org-id project-id]]
    ;; fnil starts the set on a project's first subscription, so {} becomes {[1 2] #{ch}}.
    (swap! listeners update key (fnil conj #{}) ch)
    ch))

(defn unsubscribe-project
  "Unsubscribe a channel from project events."
  [org-id project-id ch]
  (let [key [org-id project-id]]
    (swap! listeners update key disj ch)
    ;; The channel is closed only after it leaves the registry, which ends any consumer loop
    ;; reading from it.
    (close! ch)))

;; Convenience helpers

(defn emit-grid-created!
  "Emit a grid-created event.
   Optional client-id is included for filtering on the receiving end."
  ([org-id project-id grid-id]
   ;; Shorter arities fill data and client-id with nil.
   (emit-grid-created! org-id project-id grid-id nil nil))
  ([org-id project-id grid-id data]
   (emit-grid-created! org-id project-id grid-id data nil))
  ([org-id project-id grid-id data client-id]
   ;; :data is always present, even when nil, but :client-id is added only when non-nil.
   (emit! (cond-> {:type :grid-created
                   :org-id org-id
                   :project-id project-id
                   :grid-id grid-id
                   :data data}
            client-id (assoc :client-id client-id)))))

(defn emit-grid-updated!
  "Emit a grid-updated event.
   Optional client-id is included for filtering on the receiving end."
  ([org-id project-id grid-id]
   (emit-grid-updated! org-id project-id grid-id nil nil))
  ([org-id project-id grid-id data]
   (emit-grid-updated! org-id project-id grid-id data nil))
  ;; Same shape as emit-grid-created!, with only :type differing.
  ([org-id project-id grid-id data client-id]
   (emit! (cond-> {:type :grid-updated
                   :org-id org-id
                   :project-id project-id
                   :grid-id grid-id
                   :data data}
            client-id (assoc :client-id client-id)))))

(defn emit-grid-deleted!
  "Emit a grid-deleted event.
   Optional client-id is included for filtering on the receiving end."
  ([org-id project-id grid-id]
   (emit-grid-deleted! org-id project-id grid-id nil nil))
  ([org-id project-id grid-id data]
   (emit-grid-deleted! org-id project-id grid-id data nil))
  ;; Same shape again, with :type :grid-deleted.
  ([org-id project-id grid-id data client-id]
   (emit! (cond-> {:type :grid-deleted
                   :org-id org-id
                   :project-id project-id
                   :grid-id grid-id
                   :data data}
            client-id (assoc :client-id client-id)))))

;; Debugging helpers

(defn active-subscriptions
  "Return the current listener registry state (for debugging)."
  []
  @listeners)

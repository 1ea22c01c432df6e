;; Stand-in for manifold.stream (not served by any registry here): a closable queue of messages.
;; A stream used as a Ring response body reaches the client piece by piece, flushed as each is put;
;; when the client has gone, the stream closes and its on-closed callbacks run.
(ns manifold.stream
  (:refer-clojure :exclude [map])
  (:require [ring.core.protocols :as rp])
  (:import (java.util.concurrent LinkedBlockingQueue TimeUnit)))

(defrecord Stream [^LinkedBlockingQueue queue closed callbacks xf])

(defn stream
  ([] (stream 0))
  ([buffer-size]
   (->Stream (LinkedBlockingQueue.) (atom false) (atom []) identity)))

(defn put!
  "Add a message to the stream. Return false if the stream is closed."
  [s msg]
  (if @(:closed s)
    false
    (.offer ^LinkedBlockingQueue (:queue s) msg)))

(defn close! [s]
  (when (compare-and-set! (:closed s) false true)
    (doseq [f @(:callbacks s)] (f))))

(defn on-closed [s callback]
  (swap! (:callbacks s) conj callback))

(defn map
  "A stream giving (f msg) for each message of s; closing either closes both."
  [f s]
  (update s :xf #(comp f %)))

(defn- take-msg
  "Next message (transformed), waiting as long as the stream is open; ::drained once closed."
  [s]
  (loop []
    (if-let [msg (.poll ^LinkedBlockingQueue (:queue s) 1 TimeUnit/SECONDS)]
      ((:xf s) msg)
      (if @(:closed s) ::drained (recur)))))

(extend-protocol rp/StreamableResponseBody
  Stream
  (write-body-to-stream [s _ ^java.io.OutputStream out]
    (try
      (loop []
        (let [msg (take-msg s)]
          (when-not (= ::drained msg)
            (.write out (if (string? msg) (.getBytes ^String msg "UTF-8") ^bytes msg))
            (.flush out)
            (recur))))
      (catch java.io.IOException _ nil)
      (finally
        (close! s)
        (try (.close out) (catch java.io.IOException _ nil))))))

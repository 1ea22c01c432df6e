;; Shared parts of the API resources: the media types they offer and accept, absolute links back
;; to the server as the client reached it, the font settings schema and the proxied body.
(ns zalriza.api.util
  (:require [schema.core :as s]
            [byte-streams :as bs]))

(def produced-types #{"application/json" "application/edn"})

(def consumed-types #{"application/json" "application/edn"})

(defn make-link
  "Absolute URL of the current request, or of uri on the same scheme and host."
  ([ctx] (make-link ctx (get-in ctx [:request :uri])))
  ([ctx uri]
   (let [req (:request ctx)]
     (str (name (:scheme req)) "://" (get-in req [:headers "host"]) uri))))

(s/defschema FontConfigs {s/Any s/Any})

(defn remove-manifold
  "The body as bytes that Ring can send, nil when it is empty."
  [body]
  (let [bytes (some-> body bs/to-byte-array)]
    (when (seq bytes) bytes)))

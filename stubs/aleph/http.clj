;; Stand-in for aleph.http (not served by any registry here). start-server runs the Ring handler
;; on ring's Jetty adapter, request hands on to clj-http. Only the members the project calls.
(ns aleph.http
  (:require [ring.adapter.jetty :as jetty]
            [clj-http.client :as client]
            [manifold.stream]))

(defn start-server
  "Start a Jetty server for the Ring handler on (:port options). The
  returned server stops on .close."
  [handler options]
  (let [server (jetty/run-jetty handler (assoc options :join? false))]
    (reify java.io.Closeable
      (close [_] (.stop server)))))

(defn request
  "Send the request with clj-http; the answer's body comes back as bytes,
  as the server sent it."
  [req]
  (-> (client/request (assoc req :as :byte-array :decompress-body false))
      (update :headers #(apply dissoc (into {} %) ["transfer-encoding" "connection"]))))

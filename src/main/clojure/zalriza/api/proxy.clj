;; Forwards an incoming Ring request to a project's Vigilia API server and returns the upstream
;; response. The base URL comes from the project record, with a fixed fallback. Scheme, host, port,
;; client address and URI are appended as x-forwarded-* headers. Host and content-length are
;; dropped rather than copied to the new destination.
(ns zalriza.api.proxy
  (:require [zalriza.db.projects :as p]
            [zalriza.api.util :as u]
            [aleph.http :as http]
            [ring.middleware.params :as params]
            [byte-streams :as bs]
            [clojure.string :as cs]))

(defn get-vigilia-url
  "Get the Vigilia server API url for a given project. If not found,
  default to 'https://bms-server.example/api'"
  [org-id project-id]
  ;; Falls back when the project is not found or has no URL set.
  (or (:vigilia-api-url (p/get-project org-id project-id))
      "https://bms-server.example/api"))

(defn maybe-append
  "Return the request with the updated header."
  [req header-key new-value]
  ;; A nil value leaves the request unchanged, so absent fields add no header.
  (if-not new-value
    req
    (let [current-val (get-in req [:headers header-key])]
      (assoc-in req [:headers header-key]
                ;; Existing values are comma-joined, e.g. "a" then "b" gives "a,b", keeping earlier
                ;; proxies' entries.
                (if (seq current-val)
                  (cs/join "," [current-val (name new-value)])
                  ;; A keyword scheme such as :https becomes "https".
                  (name new-value))))))

(defn add-proxy
  [req]
  (let [proto  (:scheme req)
        host   (get-in req [:headers "host"])
        port   (:server-port req)
        client (:remote-addr req)]
    (-> req
        (maybe-append "x-forwarded-host" host)
        (maybe-append "x-forwarded-proto" proto)
        ;; the port is a number; `name` in maybe-append needs a string
        (maybe-append "x-forwarded-port" (some-> port str))
        (maybe-append "x-forwarded-for" client)
        (maybe-append "x-forwarded-path" (:uri req)))))

(defn- as-relative-path
  "Make sure the proxied part starts a path (or a query) so that it can
  only extend the project URL, never change its host."
  [proxy-uri]
  (let [s (str proxy-uri)]
    ;; For example, "api/x" becomes "/api/x", while "?q=1" and "" stay as they are.
    (if (or (empty? s)
            (cs/starts-with? s "/")
            (cs/starts-with? s "?"))
      s
      (str "/" s))))

(defn proxy-vigilia
  [org-id project-id req proxy-uri]
  ;; The merge keeps the original request's other keys, such as the body, and the listed keys
  ;; override them.
  (let [destination-url (get-vigilia-url org-id project-id)
        headers         (dissoc (:headers (add-proxy req))
                                "host"
                                "content-length")]
    (http/request (merge req
                         {:method (:request-method req)
                          :url    (str destination-url (as-relative-path proxy-uri))
                          :headers headers
                          :follow-redirects true
                          :throw-exceptions false}))))

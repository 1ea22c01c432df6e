;; Keeps each project's Wacnet settings under the project's :wacnet key, serves them through a yada
;; resource with GET and PUT, and forwards any request below the project's /proxy path to the
;; configured Wacnet base URL. Reads and writes go through zalriza.db.projects, and the proxy URL
;; is looked up again on every forwarded request.
(ns zalriza.api.wacnet
  (:require [yada.resource :refer [resource]]
            [schema.core :as s]
            [zalriza.db.projects :as p]
            [zalriza.api.util :as u]
            [zalriza.api.proxy :as prox]
            [aleph.http :as http]
            [ring.middleware.params :as params]))

(defn wacnet-data [org-id p-id]
  ;; Yields an empty map when the project has no :wacnet entry.
  (get-in (p/get-project org-id p-id) [:wacnet] {}))

(defn set-wacnet-data! [org-id p-id new-val]
  ;; Replaces the whole :wacnet map rather than merging into it.
  (p/assoc-in-project! org-id p-id [:wacnet] new-val))

(defn wacnet-url
  "Get the Vigilia server API url for a given project. If not found,
  default to 'https://wacnet.hvac.io/api'"
  [org-id project-id]
  (or (:wacnet-url (wacnet-data org-id project-id))
      "http://localhost:47800"))

(defn proxy-wacnet
  [org-id project-id req proxy-uri]
  (let [destination-url (wacnet-url org-id project-id)
        headers         (dissoc (:headers (prox/add-proxy req)) "host" "content-length")]
    (http/request
     (update-in (merge req {:method (:request-method req)
                            :url (str destination-url proxy-uri)
                            :headers headers
                            :follow-redirects true
                            :throw-exceptions false})
                [:body] u/remove-manifold))))

(defn wacnet-prox [req]
  (let [{:keys [org-id project-id proxy-uri]}
        (:route-params req)]
    ;; parse the query parameters again before forwarding the request
    ((params/wrap-params #(proxy-wacnet org-id project-id % proxy-uri))
     ;; Clearing :params lets wrap-params rebuild them from this request.
     (dissoc req :params))))

(s/defschema wacnet-configs
  {(s/optional-key :wacnet-url) s/Str})

(def wacnet-resource
  (resource
   {:id :api.modes.wacnet
    :produces [{:media-type u/produced-types
                :charset "UTF-8"}]
    :consumes [{:media-type u/consumed-types
                :charset "UTF-8"}]
    :access-control {:allow-origin "*"}
    :methods {:get {:summary "Wacnet configs"
                    :parameters {:path {:project-id String
                                        :org-id String}}
                    :swagger/tags ["Mode - Live (Wacnet)"]
                    :response (fn [ctx]
                                (let [{:keys [org-id project-id]} (get-in ctx [:parameters :path])]
                                  (wacnet-data org-id project-id)))}
              :put {:summary "Update Wacnet configs"
                    :parameters {:path {:project-id String
                                        :org-id     String}
                                 :body wacnet-configs}
                    :swagger/tags ["Mode - Live (Wacnet)"]
                    :response (fn [ctx]
                                (let [{:keys [org-id project-id]} (get-in ctx [:parameters :path])
                                      body (get-in ctx [:parameters :body])]
                                  ;; With no body nothing is written and the response is nil.
                                  (when body
                                    (set-wacnet-data! org-id project-id body)
                                    ;; Reads back the stored value after the write.
                                    (wacnet-data org-id project-id))))}}}))

;; The regex captures everything after /proxy as :proxy-uri.
(def wacnet-api-routes
  ["" [["/orgs" [[["/" :org-id]
                  [["/projects" [[["/" :project-id]
                                  [["" wacnet-resource]
                                   [["/proxy" [#".*" :proxy-uri]] wacnet-prox]]]]]]]]]]])

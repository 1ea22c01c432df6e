;; Stores each project's Vigilia settings under the :vigilia key of its project record and serves
;; them through a yada resource with GET and PUT. It also forwards any request under /proxy to the
;; Vigilia server configured for that project. Both handlers read org-id and project-id from the
;; nested route tree at the bottom.
(ns zalriza.api.vigilia
  (:require [yada.resource :refer [resource]]
            [schema.core :as s]
            [yada.yada :as yada]
            [zalriza.db.projects :as p]
            [zalriza.api.util :as u]
            [zalriza.api.proxy :as prox]
            [manifold.deferred :as d]
            [aleph.http :as http]
            [zalriza.helperfn :as hf]
            [ring.middleware.params :as params]
            [byte-streams :as bs]
            [clojure.string :as cs]))

(defn vigilia-data
  [org-id p-id]
  (-> (p/get-project org-id p-id)
      ;; The {} default means a project with no :vigilia entry yields an empty map instead of nil.
      (get-in [:vigilia] {})))

(defn set-vigilia-data!
  [org-id p-id new-val]
  (p/assoc-in-project!
   org-id p-id [:vigilia] new-val))

(defn assoc-in-vigilia-data
  [org-id p-id ks v]
  ;; Paths are relative to the :vigilia map, e.g. ks [:vigilia-url] writes to [:vigilia
  ;; :vigilia-url].
  (p/assoc-in-project!
   org-id p-id (cons :vigilia ks) v))

(defn vigilia-url
  "Get the Vigilia server API url for a given project. If not found,
  default to 'https://historian.example/api'"
 [org-id project-id]
  ;; Falls back when :vigilia-url is absent or nil.
  (or (:vigilia-url (vigilia-data org-id project-id))
      "https://historian.example"))

(defn proxy-vigilia
  [org-id project-id req proxy-uri]
  (let [destination-url (vigilia-url org-id project-id)
        headers (-> (:headers (prox/add-proxy req))
                    ;; Drops host and content-length so the outgoing request does not carry this
                    ;; server's host or a length taken from the incoming body.
                    (dissoc "host" "content-length"))]
    (http/request
     (-> req
         (merge {:method (:request-method req)
                 :url (str destination-url  proxy-uri)
                 :headers headers
                 :follow-redirects true
                 :throw-exceptions false})
         (update-in [:body] u/remove-manifold)))))

(defn vigilia-prox
  [req]
  (let [{:keys [org-id project-id
                proxy-uri]} (:route-params req)]
    ((params/wrap-params
      (fn [req]
        (proxy-vigilia org-id project-id req proxy-uri)))
     ;; Clears any existing :params, so the map wrap-params builds holds only what it parses from
     ;; the query string and form body.
     (dissoc req :params))))


(s/defschema vigilia-configs
  {(s/optional-key :vigilia-url) s/Str
   (s/optional-key :vigilia-project-id) s/Str})

(def vigilia-resource
  (resource
   {:id :api.modes.vigilia
    :produces [{:media-type u/produced-types
                :charset "UTF-8"}]
    :consumes [{:media-type u/consumed-types
                :charset "UTF-8"}]
    :access-control {:allow-origin "*"}
    :methods {:get {:summary "Vigilia configs"
                    :parameters {:path {:project-id String
                                        :org-id String}}
                    :swagger/tags ["Mode - Historical (Vigilia)"]
                    :response (fn [ctx]
                                (let [{:keys [org-id project-id]} (get-in ctx [:parameters :path])]
                                  (vigilia-data org-id project-id)))}
              :put {:summary "Update Vigilia configs"
                    :parameters {:path {:project-id String
                                        :org-id String}
                                 :body vigilia-configs}
                    :swagger/tags ["Mode - Historical (Vigilia)"]
                    :response (fn [ctx]
                                (let [{:keys [org-id project-id]} (get-in ctx [:parameters :path])
                                      body (get-in ctx [:parameters :body])]
                                  ;; A nil body writes nothing and returns nil.
                                  (when body
                                    ;; Replaces the whole :vigilia map, so keys left out of the
                                    ;; body are removed.
                                    (set-vigilia-data! org-id project-id body)
                                    (vigilia-data org-id project-id))))}}}))


(def vigilia-api-routes
  ["" [["/orgs" [[["/" :org-id]
                  [["/projects" [[["/" :project-id]
                                  [["" vigilia-resource]
                                   [["/proxy" [#".*" :proxy-uri]] vigilia-prox]]]]]]]]]]])

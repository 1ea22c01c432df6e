;; Serves a read-only GET endpoint describing one organization, open to any origin. The path's
;; org-id is looked up through the organizations db layer, and the reply keeps only the org name
;; plus a link to that org's projects.
(ns zalriza.api.orgs
  (:require [yada.resource :refer [resource]]
            [schema.core :as s]
            [yada.yada :as yada]
            [zalriza.db.organizations :as org]
            [zalriza.db.projects :as p]
            [zalriza.db.grids :as g]
            [zalriza.api.util :as u]
            [aleph.http :as http]
            [byte-streams :as bs]))

(defn get-org-info [org-id]
  (org/get-org org-id))

(def org-info
  (resource
    {:id :api.orgs
     :produces [{:media-type u/produced-types
                 :charset "UTF-8"}]
     :consumes [{:media-type u/consumed-types
                 :charset "UTF-8"}]
     :access-control {:allow-origin "*"}
     :methods
     {:get {:summary "Org info"
            :swagger/tags ["organization"]
            :parameters {:path {:org-id s/Str}}
            :description (str "Info about this organization.\n"
                              "The default organization created in Zalriza is \"public\".")
            :response (fn [ctx]
                        (let [org-id (get-in ctx [:parameters :path :org-id])]
                          (-> (get-org-info org-id)
                              ;; Only :org-name is kept; if the lookup finds nothing, select-keys
                              ;; on nil gives an empty map, so just the projects link is returned.
                              (select-keys [:org-name])
                              (assoc :projects
                                     ;; The link appends "/projects" to the request's own URI, so a
                                     ;; request ending in /public links to a URI ending in
                                     ;; /public/projects.
                                     (u/make-link ctx (str (:uri (:request ctx)) "/projects"))))))}}}))

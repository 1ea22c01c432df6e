;; Defines two yada HTTP resources for an organisation's projects: a collection resource that lists
;; and creates projects, and an item resource that reads, updates and deletes one project. All
;; storage goes through zalriza.db.projects. Project maps are trimmed by clean-project-map before
;; they are returned, and each response gets href links built from u/make-link for the current
;; request. The item resource's PUT writes each field and then calls the same function as GET, so
;; both return the same shape.
(ns zalriza.api.projects
  (:require [yada.resource :refer [resource]]
            [schema.core :as s]
            [yada.yada :as yada]
            [zalriza.db.projects :as p]
            [zalriza.api.util :as u]))

;; Keeps only the public fields. A key missing from the stored map is left out, not set to nil.
(defn clean-project-map [m] (select-keys m [:project-name :org-id :project-id :font]))

(defn get-project
  [org-id p-id]
  (p/get-project org-id p-id))

(defn get-project-list
  [org-id]
  ;; The result of for is lazy, so each per-project lookup runs only when the list is consumed.
  (let [projects-ids (p/org-projects org-id)]
    (for [p-id projects-ids]
      (clean-project-map (p/get-project org-id p-id)))))

(defn add-project-link
  [project-list ctx]
  ;; Each href is whatever u/make-link returns for this request, then "/", then the project id.
  (let [link-fn (fn [p-id] (str (u/make-link ctx) "/" p-id))]
    (for [p project-list]
      (assoc p :href (link-fn (:project-id p))))))

(def projects
  (resource {:id :api.projects
             :produces [{:media-type u/produced-types
                         :charset  "UTF-8"}]
             :consumes [{:media-type u/consumed-types
                         :charset  "UTF-8"}]
             :access-control {:allow-origin "*"}
             :methods
             {:get
              {:summary "Project info"
               :swagger/tags ["project"]
               :parameters {:path {:org-id String}}
               :description "Projects list"
               :response (fn [ctx]
                           (let [{org-id :org-id} (get-in ctx [:parameters :path])]
                             (add-project-link (get-project-list org-id) ctx)))}

              :post {:summary "Create new project"
                     :swagger/tags ["project"]
                     :parameters {:path {:org-id String}
                                  :body {:project-name String}}
                     :response (fn [ctx]
                                 (let [org-id (get-in ctx [:parameters :path :org-id])
                                       project-name (get-in ctx [:parameters :body :project-name])]
                                   ;; If either value is missing the response is nil and no project
                                   ;; is created.
                                   (when (and org-id project-name)
                                     ;; The id returned by the store is used both in the body and
                                     ;; at the end of the new href.
                                     (let [new-id (p/add-project! org-id project-name)]
                                       {:project-id new-id
                                        :org-id org-id
                                        :project-name project-name
                                        :href (str (u/make-link ctx) "/" new-id)}))))}}}))

(s/defschema ProjectData {:project-name String
                          (s/optional-key :font) u/FontConfigs})

(def project-info
  (let [detailed-info-fn (fn [ctx]
                           ;; Also called by the PUT handler after it writes, to return the
                           ;; refreshed project.
                           (let [{:keys [org-id project-id]} (get-in ctx [:parameters :path])
                                 project   (get-project org-id project-id)
                                 cleaned (if (nil? project) nil (clean-project-map project))]
                             ;; An unknown project gives a nil response, and no grids link is
                             ;; added.
                             (when-not (nil? cleaned)
                               ;; Adds a nested :grids map whose :href is the request link plus
                               ;; "/grids".
                               (assoc-in cleaned [:grids :href] (str (u/make-link ctx) "/grids")))))]
    (resource {:id :api.projects.info
               :produces [{:media-type u/produced-types
                           :charset  "UTF-8"}]
               :consumes [{:media-type u/consumed-types
                           :charset  "UTF-8"}]
               :access-control {:allow-origin "*"}
               :methods
               {:get {:summary "Project info"
                      :swagger/tags ["project"]
                      :parameters {:path {:org-id String
                                          :project-id String}}
                      :description "Detailed project info"
                      :response detailed-info-fn}

                :put {:summary "Update project"
                      :swagger/tags ["project"]
                      :parameters {:path {:org-id String
                                          :project-id String}
                                   :body ProjectData}
                      :description "Update the project."
                      :response (fn [ctx]
                                  (let [{:keys [project-id org-id]} (get-in ctx [:parameters :path])
                                        body (get-in ctx [:parameters :body])
                                        ; optional keys missing from the body are reset to nil
                                        all-valid-keys {:font nil}
                                        merged-data  (merge all-valid-keys body)]
                                    ;; Makes one store call per key. With a body of {:project-name
                                    ;; "A"}, the merge gives {:font nil :project-name "A"}, so the
                                    ;; name is written and the font is cleared.
                                    (doseq [[k v] merged-data]
                                      (p/assoc-in-project! org-id project-id [k] v))
                                    ;; Reads the project back, so the response shows what was
                                    ;; stored rather than echoing the request body.
                                    (detailed-info-fn ctx)))}
                :delete {:summary "Delete project"
                         :description "Delete the project, along with all the information it contains."
                         :swagger/tags ["project"]
                         :parameters {:path {:org-id String
                                             :project-id String}}
                         :response (fn [ctx]
                                     (let [{:keys [org-id project-id]} (get-in ctx [:parameters :path])]
                                       ;; When both path values are present the project is deleted.
                                       ;; The handler returns nil in every case.
                                       (when (and org-id project-id)
                                         (p/delete-project! org-id project-id)
                                         nil)))}}})))

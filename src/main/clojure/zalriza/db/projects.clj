;; Keeps each organization's project records in a file-backed atom, created with an empty-map
;; default on first use and cached in projects-dbs by org ID. Every operation reaches the records
;; through get-project-db. Records are keyed by "P-"-prefixed generated IDs and carry creation and
;; update timestamps.
(ns zalriza.db.projects
  (:require [zalriza.db.file-atom :as fa]
            [zalriza.db.organizations :as org]
            [zalriza.util :as u]
            [clj-time.core :as time]))

(defn projects-path
  [org-id & args]
  (apply (partial org/org-filepath org-id "projects") args))



(def projects-dbs
  (atom {}))



(defn get-project-db
  "Return the projects DB for this organization. Load it in memory if it
  isn't already."
  [org-id]
  (if-let [existing (get @projects-dbs org-id)]
    existing
    (let [db-atom (fa/create-file-atom!
                   {} ; default
                   (projects-path org-id "projects.db"))]
      (swap! projects-dbs assoc org-id db-atom)
      db-atom))) ; return it



(defn add-project!
  "Create a new 'project' and return its ID."
  [org-id project-name]
  {:pre [(not-empty project-name)
         (not-empty org-id)]}
  (let [id (str "P-" (u/r-id))
        timestamp (java.util.Date.)]
    (swap!
     (get-project-db org-id)
     assoc
     id
     {:project-name project-name
      :org-id org-id
      :created-at timestamp
      :last-update timestamp})
    id))



(defn get-project
  [org-id project-id]
  ;; some-> yields nil for an unknown project ID, which is what makes assoc-in-project! throw.
  (some-> (get @(get-project-db org-id) project-id)
          (assoc :project-id project-id)))



(defn org-projects
  "Return a colleciton of project-IDs associated with this organization."
  [org-id]
  (let [p-db (get-project-db org-id)]
    (keys @p-db)))



(defn assoc-in-project!
  [org-id project-id ks v]
  ;; The fetched record includes the :project-id added by get-project, so that key is stored back
  ;; with the update.
  (if-let [project (get-project org-id project-id)]
    ;; an empty key path replaces the whole project with v
    (let [updated (if (seq ks)
                    (assoc-in project ks v)
                    v)]
      (swap!
       (get-project-db org-id)
       assoc
       project-id
       ;; Every write replaces the whole record and stamps a fresh :last-update.
       (assoc updated :last-update (java.util.Date.))))
    (throw (Exception. "Project does not exist"))))



(defn delete-project!
  [org-id project-id]
  ;; The project's directory is removed before its record.
  (u/delete-recursively!
   (projects-path org-id project-id))
  (let [p-db (get-project-db org-id)]
    (swap!
     p-db
     dissoc
     project-id)))

;; Keeps a project's grids as one EDN file per grid plus an in-memory map of grid metadata (title,
;; IDs, timestamps) held in a cached atom per organization and project. Adding, updating and
;; deleting touch both the grid file and the metadata map, then emit a grid event that carries an
;; optional client-id. Reads look up the metadata first, so a grid with no metadata entry counts as
;; missing even if its file exists.
(ns zalriza.db.grids
  (:require [zalriza.db.file-atom :as fa]
            [zalriza.db.projects :as p]
            [zalriza.db.organizations :as org]
            [zalriza.helperfn :as hf]
            [zalriza.util :as u]
            [zalriza.events.grid-events :as events]
            [clj-time.core :as time]
            [clojure.java.io :as io]
            [clojure.edn :as edn]))

(defn grids-path
  [org-id project-id & args]
  ;; Extra path segments are appended after the "grids" directory, e.g. "grids.db" or
  ;; "<grid-id>.edn".
  (apply (partial org/org-filepath org-id "projects" project-id "grids") args))

;; Cache of DB atoms keyed by the vector [org-id project-id].
(def grids-dbs (atom {}))

(defn get-grid-db
  "Return the grids DB for this organization. Load it in memory if it
  isn't already."
  [org-id project-id]
  (locking grids-dbs
    (if-let [existing (get (deref grids-dbs) [org-id project-id])]
      existing
      ;; First access for a pair creates the atom from the grids.db path with {} as its initial
      ;; value and caches it for later calls; the lock keeps concurrent first accesses to one atom.
      (let [db-atom (fa/create-file-atom! {} (grids-path org-id project-id "grids.db"))]
        (swap! grids-dbs assoc [org-id project-id] db-atom)
        db-atom))))

(defn filename [org-id project-id grid-id]
  (grids-path org-id project-id (str grid-id ".edn")))

(defn mkdir-spit!
  "Try to make the directories leading to the file if they don't
  already exists."
  [f content]
  (io/make-parents f)
  (spit f content))

(defn delete-file! [filename]
  (try
    (io/delete-file filename)
    ;; Any failure, such as a missing file, is swallowed and yields nil.
    (catch Exception e nil)))

(defn add-grid!
  "Create a new grid. Return its ID.
   Optional client-id is passed through to event for filtering."
  ([org-id project-id grid-data client-id]
   (let [id (str "G-" (u/r-id))
         grid-db (get-grid-db org-id project-id)
         timestamp (new java.util.Date)
         title (or (get grid-data :title) "No name")
         meta {:title title
               :grid-id id
               :project-id project-id
               :org-id org-id
               :created-at timestamp
               :last-update timestamp}]
     ;; The file is written before the metadata entry exists, and the stored data also carries
     ;; :grid-id.
     (mkdir-spit! (filename org-id project-id id) (pr-str (assoc grid-data :grid-id id)))
     (swap! grid-db assoc id meta)
     ;; Emit grid created event
     (events/emit-grid-created! org-id project-id id meta client-id)
     id))
  ([org-id project-id grid-data]
   (add-grid! org-id project-id grid-data nil)))

(defn grid-meta
  "Return the grid 'metadata'. (Ex.: the project associated with
  this grid.)"
  [org-id project-id grid-id]
  (let [grid-db (get-grid-db org-id project-id)]
    (get (deref grid-db) grid-id)))

(defn grid-file [org-id project-id grid-id]
  (try
    (let [file-name (filename org-id project-id grid-id)
          contents (if (nil? file-name) nil (slurp file-name))]
      (if (nil? contents)
        nil
        (edn/read-string contents)))
    (catch Exception e
      nil)))

(defn get-grid
  "Return the grid and its metadata."
  [org-id project-id grid-id]
  (if-let [m (grid-meta org-id project-id grid-id)]
    ;; Metadata is merged last, so its keys override same-named keys in the file data.
    (merge (grid-file org-id project-id grid-id) m)
    nil))

(defn update-meta! [org-id project-id grid-id meta]
  ;; Keys with nil values are dropped, so a nil title or description removes that key; :last-update
  ;; is always refreshed.
  (swap! (get-grid-db org-id project-id) assoc grid-id (assoc (hf/remove-nils meta) :last-update (new java.util.Date))))

(defn update-grid-file!
  "Update grid file. Optional client-id is passed through to event for filtering."
  ([org-id project-id grid-id grid-data client-id]
   (if-let [m (grid-meta org-id project-id grid-id)]
     (do
       (mkdir-spit! (filename org-id project-id grid-id) (pr-str grid-data))
       ;; Reset to nil before merge so dissoc'd values are cleared
       (update-meta! org-id project-id grid-id (merge m {:description nil :title nil} (select-keys grid-data [:title :description])))
       ;; Emit grid updated event
       (events/emit-grid-updated! org-id project-id grid-id (select-keys grid-data [:title :description]) client-id))
     (throw (Exception. "Grid does not exist"))))
  ([org-id project-id grid-id grid-data]
   (update-grid-file! org-id project-id grid-id grid-data nil)))

(defn delete-grid-file! [org-id project-id grid-id]
  (try
    (io/delete-file (filename org-id project-id grid-id))
    (catch Exception e nil)))

(defn delete-grid!
  "Remove the grid file and its associated metadata. True if
  sucessful, nil otherwise.
  Optional client-id is passed through to event for filtering."
  ([org-id project-id grid-id client-id]
   (let [db (get-grid-db org-id project-id)]
     ;; Returns nil without touching the file or emitting an event when the grid has no metadata
     ;; entry.
     (when (get (deref db) grid-id)
       (delete-grid-file! org-id project-id grid-id)
       (swap! db dissoc grid-id)
       ;; Emit grid deleted event
       (events/emit-grid-deleted! org-id project-id grid-id nil client-id)
       true)))
  ([org-id project-id grid-id]
   (delete-grid! org-id project-id grid-id nil)))

(defn project-grids
  "Return a collection of grid-IDs associated with this project."
  [org-id project-id]
  ;; Keys come from the metadata map only; an empty map gives nil.
  (keys (deref (get-grid-db org-id project-id))))

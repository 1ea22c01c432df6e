;; Keeps each organization's symbols as SVG files on disk plus a metadata table held in a
;; file-backed atom, cached per org id in symbols-dbs. Built-in symbols come from a bundled EDN
;; resource and carry :is-default? true. Lookups check the org's table first, then the built-ins.
;; SVG writes and deletes go through in-symbols-dir?, so only files directly inside the org's
;; symbols folder are touched, and files of built-in symbols are never rewritten or deleted.
(ns zalriza.db.symbols.symbols
  (:require [zalriza.db.file-atom :as fa]
            [zalriza.db.organizations :as org]
            [clojure.java.io :as io]
            [clojure.edn :as edn]
            [zalriza.svg :as svg]
            [zalriza.util :as util]))

(def default-symbols (atom {}))

;; Built-in objects
;;
(defn init-default-symbols!
  []
  (into {}
        ;; The resource is read and parsed on each call; an entry {:id "x" :name "n"} becomes "x"
        ;; -> {:name "n" :is-default? true}.
        (for [s (edn/read-string (slurp (io/resource "private/default-symbols.edn")))]
          [(:id s) (dissoc (assoc s :is-default? true) :id)])))

(defn get-default-symbols
  []
  (let [ds (deref default-symbols)]
    ;; When the atom is empty, the table is built from the resource during this call.
    (if (empty? ds)
      (init-default-symbols!)
      ds)))

;; Symbol files
(def symbols-dbs (atom {})) ;; org-id => symbols-table

(defn symbols-path
  [org-id & args]
  ;; With no extra args this yields the symbols folder itself; extra args become path segments
  ;; below it.
  (apply (partial org/org-filepath org-id "symbols") args))

(defn get-symbol-db
  "Return the symbol DB for this organization. Load it in memory if it
  isn't already."
  [org-id]
  (or (get (deref symbols-dbs) org-id)
      ;; On first use for an org, a file atom on symbols.db starts from {} and is registered in the
      ;; cache.
      (let [db-atom (fa/create-file-atom! {} (symbols-path org-id "symbols.db"))]
        (swap! symbols-dbs assoc org-id db-atom)
        db-atom)))

(defn svg-filename
  "Return the complete filename (including the path) for the requested
  symbol."
  [org-id symbol-id]
  (symbols-path org-id (str symbol-id ".svg")))

(defn ^:private in-symbols-dir?
  "True if the given filename lies directly inside the organization's
  symbols folder."
  [org-id filename]
  ;; Canonical forms resolve ".." and links, so an ID such as "../x" gives a parent that differs
  ;; from the folder.
  (let [base (.getCanonicalFile (io/file (symbols-path org-id)))
        f    (.getCanonicalFile (io/file filename))]
    (= base (.getParentFile f))))

(defn add-symbol!
  "Create a new symbol. Return its ID."
  [org-id symbol-meta svg-string]
  (get-symbol-db org-id) ;; <-- make sure it's loaded in memory
  ;; The same ID keys the metadata and names the SVG file.
  (let [file-id (str "S-" (util/r-id))
        svg-filename (svg-filename org-id file-id)]
    ;; To-Do: Reject symbol data if name is nil or shorter than three
    ;; characters. Once we have better front-end validation, we can
    ;; probably safely drop the three-character limit.

    (util/mkdir-spit! svg-filename (svg/cleanse-svg-string svg-string))
    (swap! (get-symbol-db org-id) assoc file-id (assoc symbol-meta :file-id file-id))
    file-id))

(defn symbol-info
  "Return the symbol 'info'. (Ex.: the tags associated with this
  symbol.)"
  [org-id file-id]
  (or
   ;; some-> stops on a missing entry, so only org symbols get :file-path.
   (some-> (get (deref (get-symbol-db org-id)) file-id)
           (assoc :file-path (svg-filename org-id file-id)))
   (get (get-default-symbols) file-id)))

(defn set-symbol-info!
  "If the symbol exists, sets its info."
  [org-id file-id info-map]
  ;; Built-in IDs also pass this check; the whole entry is replaced, not merged.
  (if (symbol-info org-id file-id)
    ;; To-Do: Validate info-map
    (swap! (get-symbol-db org-id) assoc file-id info-map)
    ;; no such symbol:
    nil))

(defn update-symbol-file!
  [org-id file-id svg-string]
  (let [info (symbol-info org-id file-id)]
    (if (:is-default? info)
      nil ;; Default symbol files can't be updated
      (let [filename (svg-filename org-id file-id)]
        ;; TODO: Validate the SVG data!
        (when (in-symbols-dir? org-id filename)
          (util/mkdir-spit! filename (svg/cleanse-svg-string svg-string)))))))

(defn ^:private delete-symbol-file!
  [org-id file-id]
  (let [filename (svg-filename org-id file-id)]
    (try
      (when (in-symbols-dir? org-id filename)
        (io/delete-file filename))
      ;; Any exception is swallowed, so the result is nil.
      (catch java.lang.Exception e
        ;; An exception will be raised if the file doesn't exist
        ;; TO-DO: Log the info if in Debug mode
        nil))))

(defn delete-symbol!
  "Remove the symbol file and its associated metadata."
  [org-id file-id]
  ;; The metadata entry is removed even for built-in IDs.
  (when-not (:is-default? (symbol-info org-id file-id))
    (delete-symbol-file! org-id file-id))
  (swap! (get-symbol-db org-id) dissoc file-id))

(defn org-symbols
  "Return a collection of symbol-IDs associated with this organization."
  [org-id]
  (keys (deref (get-symbol-db org-id))))

(defn delete-org-symbols!
  "Delete all the org symbols, including its symbols-db."
  [org-id]
  ;; This also removes symbols.db; dropping the cached atom makes the next get-symbol-db start
  ;; empty.
  (util/delete-recursively! (symbols-path org-id))
  (swap! symbols-dbs dissoc org-id))

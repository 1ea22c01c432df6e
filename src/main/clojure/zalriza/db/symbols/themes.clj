;; Themes group an organization's symbols: each theme stores its symbols by :category-id, each
;; pointing at a symbol of the symbol store by its :file-id. Every organization starts with a
;; 'default' theme holding the built-in symbols.
(ns zalriza.db.symbols.themes
  (:require [zalriza.db.file-atom :as fa]
            [zalriza.db.organizations :as org]
            [zalriza.db.symbols.symbols :as sy]
            [zalriza.util :as util]))

(defn get-default-symbols
  []
  (sy/get-default-symbols))

;; Maps an organization id to the file atom of its themes. This file only adds entries, never
;; removes them.
(def themes-dbs (atom {})) ;; org-id => themes-table

(defn themes-path
  [org-id & args]
  (apply org/org-filepath org-id "themes" args))

(declare add-theme!)

;; Returns the cached atom, or creates one on `themes.db` in the organization's themes folder. A
;; new DB is given a "default" theme when it has none.
(defn get-theme-db
  "Return the symbol DB for this organization. Load it in memory if it
  isn't already. All theme DB will start with a 'default' theme."
  [org-id]
  (or (get (deref themes-dbs) org-id)
      (let [db-atom (fa/create-file-atom! {} (themes-path org-id "themes.db"))]
        ;; The atom must be registered before `add-theme!` runs, because `add-theme!` fetches the
        ;; DB again through this function. Without the registration the call would recurse.
        (swap! themes-dbs assoc org-id db-atom)
        (when-not (get @db-atom "default")
          ;; The built-in symbols are keyed by their own id, which serves as both category-id and
          ;; file-id.
          (add-theme! org-id
                      {:theme-name "default"
                       :symbols (into {} (for [[id info] (get-default-symbols)]
                                           [id {:symbol-name (:symbol-name info) :file-id id}]))}
                      "default"))
        db-atom)))

;; Ids are "T-" plus a random UUID string. In the merge, `:symbols` defaults to `{}`, `theme-data`
;; overrides it, and `:id` always wins. `assoc` replaces any theme already stored under the same
;; id.
(defn add-theme!
  "Create a new theme. Return its ID."
  ([org-id] (add-theme! org-id {}))
  ([org-id theme-data] (add-theme! org-id theme-data (str "T-" (util/r-id))))
  ([org-id theme-data id]
   (swap! (get-theme-db org-id) assoc id (merge {:symbols {}} theme-data {:id id}))
   id))

(defn get-theme
  [org-id theme-id]
  (get @(get-theme-db org-id) theme-id))

(defn delete-symbol!
  [org-id theme-id category-id]
  ;; Returns nil, and changes nothing, when the theme or category is absent.
  (when-let [file-id (get-in (get-theme org-id theme-id) [:symbols category-id :file-id])]
    (swap! (get-theme-db org-id) update-in [theme-id :symbols] dissoc category-id)
    ;; The symbol itself goes once no theme uses it anymore.
    (when-not (some #(= file-id (:file-id %)) (mapcat (comp vals :symbols) (vals @(get-theme-db org-id))))
      (sy/delete-symbol! org-id file-id))))

(defn delete-theme!
  "Delete a theme and all its associated symbols. Return true if
  successful, nil otherwise."
  [org-id theme-id]
  (when-let [theme (get-theme org-id theme-id)]
    ;; Symbols are deleted through `delete-symbol!` while the theme still exists, since it reads
    ;; the theme. Symbols shared with other themes survive.
    (doseq [category-id (keys (:symbols theme))]
      (delete-symbol! org-id theme-id category-id))
    (swap! (get-theme-db org-id) dissoc theme-id)
    true))

(defn update-theme-info!
  [org-id theme-id ks new-val]
  (when (get-theme org-id theme-id)
    ;; Returns the whole new DB map, or nil when the theme is missing.
    (swap! (get-theme-db org-id) assoc-in (cons theme-id ks) new-val)))

(defn add-existing-symbol!
  "Add an existing symbol to a theme. The symbols are stored by
  their :category-id. This means that :category-id must be
  unique in a theme."
  [org-id theme-id category-id file-id]
  ;; Both the theme and the stored symbol must exist. The symbol's name is copied at the time of
  ;; adding, and an existing category entry is replaced.
  (when-let [info (and (get-theme org-id theme-id) (sy/symbol-info org-id file-id))]
    (swap! (get-theme-db org-id) assoc-in [theme-id :symbols category-id]
           {:symbol-name (:symbol-name info) :file-id file-id})
    category-id))

(defn org-themes
  [org-id]
  (keys @(get-theme-db org-id)))

(defn create-and-add-symbol!
  "Add (and create) a new symbol to a theme. The symbols are
  stored by their :category-id. This means that :category-id must be
  unique in a theme."
  [org-id theme-id category-id symbol-meta svg-string]
  {:pre [(:symbol-name symbol-meta)]}
  ;; The theme is checked before the symbol is created, so a missing theme creates no symbol.
  (when (get-theme org-id theme-id)
    (add-existing-symbol! org-id theme-id category-id (sy/add-symbol! org-id symbol-meta svg-string))))

;; Keeps one selection component in the grid's volatile data under the fixed id select-id, with the
;; selected component ids as its children. Every edit goes through set-selection, which re-adds
;; that component with a new child list. The transform functions just pass select-id to the
;; components namespace. The advanced part builds parent-to-children dependency maps, so that
;; rectangle and whole-grid selection keep only top-level ids and ids can be ordered parents first.
(ns zalriza.grid.selection
  (:require [zalriza.grid.components :as c]
            [zalriza.grid.groups :as g]
            [zalriza.helperfn :as hf]
            [zalriza.grid.basic :as b]))

;;;;;;;;;;;;;;;;;;;;;;
;; COMPONENT BASICS ;;
;;;;;;;;;;;;;;;;;;;;;;

(def select-id [(c/comp-key :selection) 1])

;; The selection lives under the volatile part of the grid
(defmethod c/path (c/comp-key :selection) [id & args]
  (concat [:volatile id] args))

;; Any components multimethod without a selection-specific method falls back to the group method
;; through this hierarchy.
(derive (c/comp-key :selection) (c/comp-key :grp))

(defmethod c/add (c/comp-key :selection)
  [grid c-type props coord]
  ;; The id is constant, so each add overwrites the previous selection instead of creating a second
  ;; one.
  (let [id select-id]
    [(assoc-in grid (c/path id) (assoc props :pos coord)) id]))

;; Value path for the selection ID
(defn path
  [& args]
  (apply c/path (cons select-id args)))

(defn set-selection
  "Set selected-ids as the selection"
  [grid selected-ids]
  (let [[g _] (c/add grid (c/comp-key :selection) {:chldr selected-ids} [0 0])]
    g))

(defn get-selection
  [grid]
  (c/children grid select-id))

(defn selection-area
  [grid]
  (c/area grid select-id))

(defn add-to-selection
  [grid new-ids]
  (let [old-ids (or (get-selection grid) [])]
    ;; A missing selection counts as empty, and distinct keeps first-seen order, e.g. (a b) plus (b
    ;; c) gives (a b c).
    (set-selection grid (distinct (concat old-ids new-ids)))))

(defn remove-from-selection
  [grid ids]
  (let [old-ids (or (get-selection grid) [])]
    (set-selection grid (remove (set ids) old-ids))))

;; A removed component is also dropped from the selection
(c/add-remove-hook! ::selection
  (fn [grid id]
    ;; Runs for every removed id; an id that is not selected leaves the child list unchanged.
    (remove-from-selection grid [id])))

(defn remove-selection
  [grid]
  (c/remove grid select-id))

(defn delete-selection
  [grid]
  (c/delete grid select-id))

(defn move-selection
  [grid new-coord]
  (c/move-to grid select-id new-coord))

(defn translate-selection
  [grid offset]
  (c/translate grid select-id offset))

(defn rotate-selection
  [grid deg]
  (c/rotate grid select-id deg))

(defn mirror-selection
  [grid dir]
  (c/mirror grid select-id dir))

(defn duplicate-selection
  [grid offset]
  (c/duplicate grid select-id offset))

;; Default filter always returns true
(defn default-filter
  [grid id]
  true)

;;;;;;;;;;;;;;
;; Advanced ;;
;;;;;;;;;;;;;;

(defn dependencies
  "When a component have children, mark them as a 'dependency'."
  ([grid id]
   (dependencies grid {} id))
  ([grid dependency-map id]
   ;; Records each id with its children seq (nil when it has none), then recurses into those
   ;; children; an id already in the map is skipped, which stops repeats and cycles.
   (let [dep-fn (fn dep-fn [dmap id]
                  (if (contains? dmap id)
                    dmap
                    (let [childs (c/children grid id)
                          new-dmap (update-in dmap [id] (comp seq concat) childs)]
                      (reduce dep-fn new-dmap childs))))]
     (dep-fn dependency-map id))))

(defn is-dependency?
  "Find out if id2 is a dependency for id1"
  [grid id1 id2]
  (let [deps (dependencies grid id1)]
    ;; Returns id2 or nil; id1 is itself a key, so asking about id1 against itself is truthy.
    (some #{id2} (keys deps))))

(defn find-top-level-components
  "Given a dependency map and a list of IDs, remove IDs that are
  required by other components."
  [ids d-map]
  ;; The map values are children seqs, so any id listed as some component's child is dropped.
  (let [depended-ids (seq (apply concat (map last d-map)))]
    (remove (set depended-ids) ids)))

(defn order-by-dependencies
  "Order IDs by dependencies (top to bottom)"
  [grid ids]
  (let [deps (reduce (partial dependencies grid) {} ids)]
    ;; Peels off top-level ids round by round, e.g. A→B→C with ids (C A B) yields A, then B, then
    ;; C.
    (loop [deps deps accu [] pot-ids ids]
      (let [tl-ids (find-top-level-components pot-ids deps)
            n-accu (concat accu tl-ids)
            remaining-ids (remove (set tl-ids) pot-ids)]
        (cond
          ;; No top-level id means the rest depend on each other in a cycle, so they are appended
          ;; in input order.
          (not (seq tl-ids)) (concat accu pot-ids)
          (not (seq remaining-ids)) n-accu
          :else (recur (apply dissoc deps tl-ids) n-accu remaining-ids))))))

(defn find-by-selection-coords
  "Given coordinates, return component IDs that are in the area.
  The filter should accept 2 arguments : the grid and the component ID"
  [grid selection-coords filter-fn]
  (let [filter-fn (or filter-fn default-filter)
        [[x1 y1] [x2 y2]] selection-coords
        [min-x max-x] (sort [x1 x2])
        [min-y max-y] (sort [y1 y2])]
    (filter (fn [id]
              (and (filter-fn grid id)
                ;; The whole component must lie inside the rectangle; a component with an empty
                ;; area passes.
                (every?
                  (fn [[x y]]
                    (and (<= min-x x max-x)
                      (<= min-y y max-y)))
                  (c/area grid id))))
      (c/all-ids grid))))

(defn find-selected-components
  "Given coordinates, return component IDs that are selected.
  And optional filter-fn can be provided. This filter should accept 2
  arguments : the grid and the component ID"
  ([grid selection-coords]
   (find-selected-components grid selection-coords default-filter))
  ([grid selection-coords filter-fn]
   (let [filter-fn (or filter-fn default-filter)
         pot-ids (find-by-selection-coords grid selection-coords filter-fn)
         deps (reduce (partial dependencies grid) {} pot-ids)]
     ;; Drops candidates that descend from other candidates, so a selected group is returned
     ;; without its members.
     (find-top-level-components pot-ids deps))))

(defn select-all
  ([grid] (select-all grid nil))
  ([grid filter-fn]
   (let [filter-fn (or filter-fn default-filter)
         ids (filter (partial filter-fn grid) (c/all-ids grid))]
     (set-selection
      grid
      (find-top-level-components
       ids
       ;; Same top-level reduction as rectangle selection, applied to every id that passes the
       ;; filter.
       (reduce (partial dependencies grid) {} ids))))))

(defn find-all-touching
  ([grid comp-id]
   (find-all-touching grid comp-id default-filter))
  ([grid comp-id filter-fn]
   ;; Rounded so fractional positions match the integer coordinates of occupied cells.
   (let [pos (map hf/round (c/get-position grid comp-id))
         all-coords (c/all-pos grid)
         touching-coords (set (b/touching-from (set all-coords) pos))]
     (filter
      (partial filter-fn grid)
      (distinct
       ;; Maps each touching coordinate back to the components at it, removing ids that occupy
       ;; several of them.
       (mapcat (partial c/find-by-pos grid) touching-coords))))))

;; Selects the components touching the given component
(defn select-all-touching
  ([grid comp-id]
   (select-all-touching grid comp-id default-filter))
  ([grid comp-id filter-fn]
   (let [touching-ids (find-all-touching grid comp-id (or filter-fn default-filter))]
     ;; Replaces the whole selection with the touching ids.
     (set-selection grid touching-ids))))

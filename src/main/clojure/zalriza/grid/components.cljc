;; Provides a component layer over a grid map, where each component's props live under [:comps id]
;; and every operation is a multimethod dispatching on the keyword at the head of the component ID,
;; namespaced into this namespace. The :default methods implement a plain component that stores its
;; props with an optional :pos coordinate, and specific types override them per dispatch key or
;; through derive hierarchies. Removal first threads the grid through every hook in the
;; remove-hooks atom, then dissociates the component. Finder functions combine all-ids, exists? and
;; area to locate components by coordinates.
(ns zalriza.grid.components
  (:require [zalriza.helperfn :as hf]
            [zalriza.grid.basic :as g]
            [clojure.walk :as w]
            [clojure.string :as s])
  (:refer-clojure :exclude [remove get update set parents descendants exists?]))

;; A extensible* set of functions to modify object on a grid. Those functions
;; automatically returns the grid (with or without modifications). The rules are:
;;
;; - Objects are organized by components.
;;
;; - Components are assembled into arbitrary tree structures.
;;
;; - To be functional, object logic follow the 'Pocket Universe' principle: parents
;; components decide of the behaviour of their children components (not the other
;; way around).
;;
;; - Every component is guaranteed to have a unique ID.
;;
;; - Component IDs are pairs: [c-keyword arbitrary-id]. Where the
;; c-keyword will determine the dispatching for multimethods, and
;; 'arbitrary-id' can be anything. If not specified in add, r-id is
;; going to be used.
;;
;; - It is possible to feed the component checking/getting functions
;; with component IDs or their keyword. In that case, the functions
;; will work on the first encountered component.
;;
;; - Components IDs are used for selection. Their structure may thus
;; have to reflect their nested nature. A Strategy Pattern component
;; might thus have an ID looking [:strategy :move :rook 59238].
;; That way, the strategy can be selected, only the move part can be
;; selected, only the "rook" piece, or the strategy for a specific
;; rook can be selected. ID structure thus allows for nested selection.
;; It is recommended to try to return all the ID possibilities in the
;; select-ids multimethods.
;;
;; - Every function can return either:
;;     - the grid
;;     - the component
;;     - the field/setting per se
;;
;; - Components all support [transforms][1]: translate, rotate and mirror. Obviously,
;;   individual components might not be interested in implementing
;;   transforms.
;;
;; - Components expose [CRUD][2]-ish functionalities; create, read, update,
;;   duplicate and destroy. Specific components might not authorize any or
;;   all of them.
;;
;; - Components can be added in groups. The component count should
;;   always stay at one (the tool layer allows to select multiple
;;   components at the same time for UI reasons).
;;
;; - Components can have optional children which can be added or
;;   deleted, allowing for custom tree structures, independent of the
;;   grid organisation. For example, several rooms can share the same
;;   grid (visually next to each other), but some room can hold the
;;   doors leading to others. The children are thus not bound by their
;;   position relative to the grid.
;;
;; - Because of the uncertainty involving tree structure, several functions return vectors
;;   of IDs:
;;     - descendants of a component
;;     - parents of a component
;;
;; [1]: https://en.wikipedia.org/wiki/Transformation_matrix#Affine_transformations "Transforms"
;; [2]: https://en.wikipedia.org/wiki/Create,_read,_update_and_delete "CRUD"

(defonce remove-hooks (atom {}))

;; Hooks are kept in a map keyed by hk-id, so registering again with the same hk-id replaces the
;; earlier hook.
(defn add-remove-hook! [hk-id hk-fn]
  (swap! remove-hooks assoc hk-id hk-fn))

;; Threads the grid through each registered hook in map iteration order. Each hook gets the grid
;; returned by the previous one plus the removed ID, and must return a grid.
(defn execute-hooks [grid id]
  (reduce
   (fn [cur-grid [_ hk-fn]]
     (hk-fn cur-grid id))
   grid
   @remove-hooks))

;; Namespaces any keyword, symbol or string into this namespace, e.g. :room becomes ::room, so
;; dispatch values can take part in derive hierarchies.
(defn comp-key* [key]
  (keyword "zalriza.grid.components" (name key)))

;; Memoized because it runs on every dispatch; the cache keeps one entry per distinct key.
(def comp-key (memoize comp-key*))

(declare dispatch)

(defn dispatch-id
  "Dispatch based on the current ID. (No redirect)"
  [id]
  ;; A nil ID dispatches to nil. If the head of the ID is itself a collection, the recursion
  ;; descends into it, so [[:strategy :move] 5] dispatches on ::strategy.
  (when id
    (let [pot-id (first id)]
      (if (coll? pot-id)
        (dispatch-id pot-id)
        (comp-key pot-id)))))

(defmulti dispatch
  "Dispatch based on the dispatch method for the given ID. Possible redirect."
  ;; Dispatch is itself a multimethod keyed by dispatch-id, so a type can install a method
  ;; returning another dispatch value (a redirect).
  (fn [id] (dispatch-id id)))

(defmethod dispatch :default [id]
  (when id
    (let [pot-id (first id)]
      (if (coll? pot-id)
        (dispatch pot-id)
        (comp-key pot-id)))))

(defmulti is-of-type?
  "Return true if 'id' is considered to be of the given type. (no redirect)."
  (fn [id target-type] (dispatch-id id)))

(defmethod is-of-type? :default [id target-type]
  (if (coll? target-type)
    (isa? (dispatch-id id) (comp-key (first target-type)))
    ;; isa? also accepts types that were derived from target-type.
    (isa? (dispatch-id id) (comp-key target-type))))

(defn is-of-family?
  "like 'is-of-type?', but with redirect."
  [id target-type]
  ;; Goes through dispatch, so a redirect installed for the ID's type decides the family.
  (isa? (dispatch id) (comp-key target-type)))

(defn- stringify [a]
  ;; Keywords and symbols drop their colon and namespace via name, and nested collections are
  ;; flattened recursively.
  (cond (or (symbol? a) (keyword? a))
        (name a)
        (coll? a)
        (s/join "-" (map stringify a))
        :else
        (str a)))

(defn string-id
  [obj-id]
  ;; Example: [:room [:a 1] 42] gives "room-a-1-42".
  (s/join "-" (map stringify obj-id)))

;; Helper functions

(defn find-dir
  "Return the direction vector"
  [start end]
  (let [delta (map - end start)
        abs-delta (map hf/abs delta)]
    ;; Scales the delta so its largest absolute component becomes 1. Start [0 0] and end [4 -2]
    ;; give delta (4 -2), max 4, result [1 -1/2]. Identical points fall back to [0 1].
    (if (some #(> % 0) abs-delta)
      (mapv #(/ % (apply max abs-delta)) delta)
      [0 1])))

(defmulti path
  "Given an ID, return the path to get to the component."
  (fn [id & args] (dispatch id)))

(defmulti get-inside
  "Get a value inside a component, possibly after some data manipulation."
  ;; Uses dispatch-id, so unlike get no redirect applies.
  (fn [grid id ks] (dispatch-id id)))

(defmulti get
  "Given an ID, return the component"
  (fn [grid id] (dispatch id)))

(defmulti set
  "Set the properties for the given component."
  (fn [grid id props] (dispatch id)))

(defmulti set-in
  (fn [grid id ks value] (dispatch id)))

(defmulti area
  "Return all the coordinates covered by this component."
  (fn [grid id] (dispatch id)))

;; CRUD

(defmulti add
  "Add an component at the given coordinate. A new component ID is
  generated for every component. Return the grid and the new id
  -> [grid id]"
  (fn [grid component-type props coord]
    ;; No ID exists yet, so the type is wrapped as a one-element ID to dispatch.
    (dispatch [component-type])))

(defmulti delete
  "Remove a component (and all its children) from the grid"
  (fn [grid id] (dispatch id)))

(defmulti remove
  "Remove a component (but not its children) from the grid."
  (fn [grid id] (dispatch id)))

(defmulti move-to
  "Move a component to new coordinates."
  (fn [grid id new-coord] (dispatch id)))

(defmulti translate
  "Translate a component"
  (fn [grid id offset] (dispatch id)))

(defmulti get-position
  "Get the position of a component."
  (fn [grid id] (dispatch id)))

(defmulti rotate
  "Rotate a component"
  (fn [grid id deg] (dispatch id)))

(defmulti mirror
  "Mirror a component. Axis should be :x or :y."
  (fn [grid id dir]
    {:pre [(#{:y :x} dir)]}
    (dispatch id)))

(defmulti duplicate
  "Duplicate a component and move the newly created one by the
  provided offset. Return the grid and the new id -> [grid id]"
  (fn [grid id offset] (dispatch id)))

(defmulti parents
  "Returns IDs of components considered to be direct owner of this component."
  (fn [grid id] (dispatch id)))

(defmulti children
  "Return IDs of components considered to be directly owned by this component."
  (fn [grid id] (dispatch id)))

(defmulti add-children
  "Add children to the component"
  (fn [grid id children-ids] (dispatch id)))

(defmulti remove-children
  "Remove children from the component."
  (fn [grid id children-ids] (dispatch id)))

(defmulti descendants
  "Return IDs of all descendants (might have 'expanded' data; see templates)."
  (fn [grid id] (dispatch-id id)))

(defmulti select-ids
  "Return all the IDs that we should select if we select this ID."
  (fn [grid id] (dispatch id)))

(defmulti exists?
  "Return true if the component type is visible/exists"
  (fn [grid id] (dispatch-id id)))

;; Default Component

(defn c-id
  [c-type]
  [c-type (hf/r-id)])

(defn c-path
  [id & args]
  ;; Extra args extend the path into the component, e.g. (c-path id :pos) gives (:comps id :pos).
  (concat [:comps id] args))

(defn c-get
  [grid id]
  (get-in grid (path id)))

(defn c-set
  [grid id props]
  (assoc-in grid (path id) props))

(defn c-add
  "Add an component at the given coordinate. A new component ID is
  generated for every component. Return the grid and the new id
  -> [grid id]"
  [grid c-type props coord]
  ;; The fresh ID comes from hf/r-id. A non-nil coord overwrites any :pos in props, while a nil
  ;; coord stores props unchanged.
  (let [id (c-id c-type)
        id-path (path id)
        pos-map (when coord {:pos coord})]
    [(assoc-in grid id-path (merge props pos-map)) id]))

(add-remove-hook! ::remove-from-children
                  ;; Registered at load time. It calls remove-children on every stored component,
                  ;; so no component keeps the removed ID as a child. The default remove-children
                  ;; returns the grid unchanged, so only overriding types are affected.
                  (fn [grid id]
                    (let [ids (keys (:comps grid))]
                      (reduce (fn [grid target-id]
                                (remove-children grid target-id [id]))
                              grid
                              ids))))

(defn c-remove
  "Remove a component from the grid."
  [grid id]
  ;; The hooks run before the dissoc, so they can still read the component being removed.
  (hf/dissoc-in (execute-hooks grid id) (path id)))

(defn c-move-to
  "Move a component to new coordinates."
  [grid id new-coord]
  ;; int truncates each coordinate, so fractional positions, for example from center-pos, end up as
  ;; whole cells.
  (assoc-in grid (path id :pos) (mapv int new-coord)))

(defn c-translate
  "Translate a component"
  [grid id offset]
  ;; Uses the get-position and move-to multimethods, so type overrides take part.
  (let [old-coord (get-position grid id)
        new-coord (g/offset-coords old-coord offset)]
    (move-to grid id new-coord)))

(defn c-duplicate
  "Duplicate a component and move the newly created one by the
  provided offset. Return the grid and the new id -> [grid id]"
  [grid id offset]
  (let [component (get grid id)
        coord (map int (get-position grid id))]
    ;; The copied props still hold the old :pos. add then overwrites it with the offset position
    ;; and generates a new ID of the same type keyword.
    (add grid (first id) component (g/offset-coords coord offset))))

(defn min-max-coords
  [coords]
  ;; x and y are sorted independently, giving a bounding box. An empty coords list yields nil
  ;; bounds.
  (let [sorted-x (sort (map first coords))
        sorted-y (sort (map second coords))]
    {:min-x (first sorted-x) :min-y (first sorted-y)
     :max-x (last sorted-x) :max-y (last sorted-y)}))

(defn center-pos
  "Return the position at the center of the component. Useful for
  groups."
  [grid id]
  (let [bounding-box (min-max-coords (area grid id))
        {:keys [min-x min-y max-x max-y]} bounding-box]
    [(+ (* 0.5 (- max-x min-x)) min-x)
     ;; Example: area [[2 3] [6 5]] gives [4.0 4.0].
     (+ (* 0.5 (- max-y min-y)) min-y)]))

(defn c-get-position
  [grid id]
  (or
   ;; Components without a stored :pos fall back to the center of their area.
   (:pos (get grid id))
   (center-pos grid id)))

(declare all-ids)

(defn c-parents
  [grid id]
  (let [all-ids (zalriza.grid.components/all-ids grid)]
    ;; Scans every existing component and keeps those whose children contain id, so the cost grows
    ;; with the component count.
    (filter #(some #{id} (children grid %)) all-ids)))

;; Default

(defmethod path :default
  [& args] (apply c-path args))

(defmethod get :default
  [grid id] (c-get grid id))

(defmethod get-inside :default
  [grid id ks] (get-in grid (concat (path id) ks)))

(defmethod set :default
  [grid id props] (c-set grid id props))

(defmethod set-in :default
  [grid id ks value]
  (let [props (get grid id)]
    ;; Reads through the get multimethod but writes with c-set directly, so set overrides are not
    ;; used for the write.
    (c-set grid id (assoc-in props ks value))))

(defmethod area :default
  [grid id] [(get-in grid (path id :pos))])

(defmethod add :default
  [grid c-type props coord]
  (c-add grid c-type props coord))

(defmethod delete :default
  [grid id]
  ;; By default delete is plain removal; children are left in place.
  (remove grid id))

(defmethod remove :default
  [grid id] (c-remove grid id))

(defmethod move-to :default
  [grid id new-coord] (c-move-to grid id new-coord))

(defmethod translate :default
  [grid id offset] (c-translate grid id offset))

(defmethod get-position :default
  [grid id] (c-get-position grid id))

;; Transforms are no-ops unless a type overrides them.
(defmethod rotate :default
  [grid id deg] grid)

(defmethod mirror :default
  [grid id axis] grid)

(defmethod duplicate :default
  [grid id offset] (c-duplicate grid id offset))

(defmethod parents :default
  [grid id] nil)

(defmethod children :default
  [grid id] nil)

(defmethod add-children :default
  [grid id children-ids]
  grid)

(defmethod remove-children :default
  [grid id children-ids]
  grid)

(defmethod descendants :default
  [grid id]
  ;; By default descendants are only the direct children.
  (children grid id))

(defmethod parents :default
  [grid id]
  ;; This later defmethod for :default replaces the one above, so parents falls back to scanning
  ;; with c-parents.
  (c-parents grid id))

(defmethod select-ids :default
  [grid id] [id])

;; A nil result means all-ids leaves out any type without its own exists? method.
(defmethod exists? :default
  [grid id] nil)

;; Grid Interaction

(defn all-ids
  "Get all the (active) components IDs from the grid."
  [grid]
  (filter #(exists? grid %) (-> grid :comps keys)))

(defn all-pos
  "Return a collection of all the used position."
  ([grid ids]
   (distinct
    ;; Cells from every area are concatenated; nils from components without :pos and duplicate
    ;; cells are dropped.
    (clojure.core/remove nil? (mapcat (partial area grid) ids))))
  ([grid] (all-pos grid (all-ids grid))))

(defn all-ids-of-type
  "Get all the components IDs from the grid with a given type."
  [grid c-type]
  ;; Unlike all-ids, this does not filter with exists?.
  (filter #(is-of-type? % c-type) (keys (get-in grid [:comps]))))

(defn insert-item
  "Insert an item into the grid as is (do not generate a new ID)."
  ([grid id props]
   ;; Stores props under the given ID unchanged. The two-argument form builds a grid from an empty
   ;; map.
   (assoc-in grid (path id) props))
  ([id props] (insert-item {} id props)))

;; Finders

(defn- find-by-area
  [grid coords pot-ids every-or-some-fn]
  ;; The coords set doubles as a predicate over area cells. every? needs all of a component's cells
  ;; inside, while some needs at least one.
  (let [target-coords (clojure.core/set coords)]
    (clojure.core/remove nil?
            (for [id pot-ids
                  :when (every-or-some-fn target-coords
                                          (area grid id))]
              id))))

(defn find-all-inside
  "Return IDs of components that are completely inside the given
  coords."
  ([grid coords potential-ids]
   ;; A nil potential-ids means every ID from all-ids is checked.
   (let [pot-ids (or potential-ids (all-ids grid))]
     (find-by-area grid coords pot-ids every?)))
  ([grid coords] (find-all-inside grid coords nil)))

(defn find-partly-inside
  "Return IDs of components that are partly inside the given
  coords."
  ([grid coords potential-ids]
   (let [pot-ids (or potential-ids (all-ids grid))]
     (find-by-area grid coords pot-ids some)))
  ([grid coords]
   (find-partly-inside grid coords nil)))

(defn find-by-pos
  "Return all IDs which area touches the given coord."
  ([grid pos potential-ids]
   ;; The single position is wrapped as a one-cell coords list.
   (find-partly-inside grid [pos] potential-ids))
  ([grid pos]
   (find-by-pos grid pos nil)))

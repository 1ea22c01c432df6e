;; Implements the group component, whose only own data is a :chldr list of member ids, by
;; registering :grp methods on the component and relation multimethods. Most group operations pass
;; the grid through reduce and apply the generic multimethod to each child. Nested groups are
;; handled by that same dispatch, or by flattening descendants into group and non-group ids. Every
;; function takes the grid value and returns the new grid, or a [grid id] pair where a new
;; component is created.
(ns zalriza.grid.groups
  (:require [zalriza.helperfn :as hf]
            [zalriza.grid.components :as c]
            [zalriza.grid.relations :as rel]
            [zalriza.grid.basic :as b]))

;; ===================================
;; Functions
;; ===================================

(defmethod c/exists? (c/comp-key :grp) [grid id] true)

;; All the coords of the bounding rectangle of the children areas.
(defn area
  [grid id]
  ;; Sorting is only used to pick the min and max of each axis, so the result is the full rectangle
  ;; and may include cells no child covers; children covering [1 2] and [3 0] give x 1..3 and y
  ;; 0..2, so 9 cells.
  (let [ids (c/children grid id)
        coords (seq (distinct (mapcat (partial c/area grid) ids)))
        sorted-x (sort (map first coords))
        sorted-y (sort (map second coords))
        range-x (range (first sorted-x) (inc (last sorted-x)))
        range-y (range (first sorted-y) (inc (last sorted-y)))]
    (for [x range-x
          y range-y]
      [x y])))

;; Delete all the children, then the group itself.
(defn delete
  [grid id]
  (let [ids (c/children grid id)]
    ;; The children are deleted one by one through c/delete, so nested groups delete their own
    ;; members, and only then is the group entry removed from the resulting grid.
    (c/remove (reduce c/delete grid ids) id)))

(defn find-all-descendants
  [grid id]
  (let [chldr (c/children grid id)]
    ;; Direct children come first, followed by their descendants depth first; distinct keeps an id
    ;; reached through two groups only once, and the recursion assumes no group contains itself.
    (distinct (remove nil? (concat chldr (mapcat #(find-all-descendants grid %) chldr))))))

(defn splitted-descendants
  "Return the descendants splitted by group-by isa group"
  [grid id]
  ;; Keys are true for group ids and false for everything else; a key is absent when no descendant
  ;; of that kind exists.
  (group-by (fn [xid] (isa? (c/dispatch xid)
                            (c/comp-key :grp)))
            (find-all-descendants grid id)))

(defn move-to
  [grid id new-coord]
  ;; Only non-group descendants are translated, because nested groups have no position of their own
  ;; and their members are already in the flattened list, so each leaf moves exactly once by the
  ;; offset from the group position to new-coord.
  (let [ids (get (splitted-descendants grid id) false)
        group-coord (c/get-position grid id)
        offset  (b/diff-coords group-coord new-coord)]
    (reduce (fn [grd xid]
              (c/translate grd xid offset))
            grid
            ids)))

;; The children rotate about the center of the group.
(defn rotate
  [grid id deg]
  (let [ids (c/children grid id)
        [ref-x ref-y] (map int (c/center-pos grid id))
        rotate-fn (fn [grd xid]
                    (let [current-pos (c/get-position grd xid)
                          [delta-x delta-y] (map - [ref-x ref-y] current-pos)
                          ;x' = x \cos \theta - y \sin \theta
                          ;y' = x \sin \theta + y \cos \theta
                          new-delta [(- (* delta-x (hf/degrees-cos deg))
                                        (* delta-y (hf/degrees-sin deg)))
                                     (+ (* delta-x (hf/degrees-sin deg))
                                        (* delta-y (hf/degrees-cos deg)))]
                          ;; Rounding snaps the trigonometric results back onto grid cells.
                          new-pos   (map (comp hf/round -) [ref-x ref-y] new-delta)]
                      (-> (c/move-to grd xid new-pos)
                          (c/rotate xid deg))))]
    (reduce rotate-fn grid ids)))

;; The children mirror about the center of the group along the dir axis.
(defn mirror
  [grid id dir]
  (let [ids (c/children grid id)
        [ref-x ref-y] (c/center-pos grid id)
        mirror-fn (fn [grd xid]
                    (let [current-pos (c/get-position grd xid)
                          [cur-x cur-y] current-pos
                          [delta-x delta-y] (map - [ref-x ref-y] current-pos)
                          new-pos   (if (= dir :x)
                                      [cur-x (+ ref-y delta-y)]
                                      [(+ ref-x delta-x) cur-y])]
                      (-> (c/move-to grd xid new-pos)
                          (c/mirror xid dir))))]
    (reduce mirror-fn grid ids)))

;; Duplicate all the descendants and put the remapped children in a new group.
(defn duplicate
  [grid id offset]
  ;; Leaves are duplicated first to build an old-to-new id table, then sub-groups get fresh ids
  ;; before any are inserted, so a sub-group listing another sub-group can map it regardless of
  ;; insertion order; the new top group is then added and the [grid id] pair from c/add is
  ;; returned.
  (let [desc (splitted-descendants grid id)
        grp-props (c/get grid id)
        grp-desc-ids (get desc true)
        other-desc-ids (get desc false)
        ;; Duplicate all the non group and get the id table
        [grid ids-table] (loop [new-grid grid
                                remaining-ids other-desc-ids
                                new-ids-table {}]
                           (let [r-ids (rest remaining-ids)
                                 this-id (first remaining-ids)
                                 [n-grid new-id] (c/duplicate new-grid this-id offset)
                                 new-ids-table (assoc new-ids-table this-id new-id)]
                             (if (seq r-ids)
                               (recur n-grid r-ids new-ids-table)
                               [n-grid new-ids-table])))
        ;; Pre-fill group ids
        grp-ids-table (into {} (for [id grp-desc-ids] [id (c/c-id (first id))]))
        ;; Merge group and others ids
        new-ids-table (merge grp-ids-table ids-table)
        ;; Insert the duplicated sub-groups with their remapped children
        grid (if (not (seq grp-desc-ids))
               grid
               (loop [new-grid grid
                      remaining-ids grp-desc-ids]
                 (let [r-ids (rest remaining-ids)
                       this-id (first remaining-ids)
                       n-grid (c/insert-item new-grid (get new-ids-table this-id)
                                             ;; Here grid is the one returned by the leaf loop,
                                             ;; which still holds the original sub-group props;
                                             ;; only their :chldr is rewritten through the id
                                             ;; table.
                                             (update-in (c/get grid this-id) [:chldr] (fn [ids] (map new-ids-table ids))))]
                   (if (seq r-ids)
                     (recur n-grid r-ids)
                     n-grid))))]
    ;; Create new group
    (c/add grid (first id)
           (update-in grp-props [:chldr] (fn [ids]
                                           (map new-ids-table ids)))
           nil)))

(defn add-to-group
  [grid id new-ids]
  (let [group-props (c/get grid id)
        new-props   (update-in group-props [:chldr] #(distinct (concat % new-ids)))]
    (c/set grid id new-props)))

(defn remove-from-group
  "Remove the given IDs from the group. If it ends up empty, remove
  the group itself."
  [grid id remove-ids]
  (let [group-props       (c/get grid id)
        children          (get group-props :chldr)
        remaining-children (seq (remove (set remove-ids) children))]
    ;; A seq equal to the old children means nothing matched and the grid is returned unchanged;
    ;; when every child is removed, remaining-children is nil and the group itself is removed
    ;; through c/remove.
    (if (not= children remaining-children)
      (if remaining-children
        (assoc-in grid (c/path id :chldr) remaining-children)
        (c/remove (assoc-in grid (c/path id :chldr) remaining-children) id))
      grid)))

;; Remove the group but keep its children; they are added to the group's parents.
(defn remove-group
  [grid id]
  (let [parents (c/parents grid id)
        children (c/children grid id)]
    ;; c/c-remove is used instead of c/remove, because c/remove on a group dispatches back to this
    ;; function.
    (c/c-remove (reduce (fn [grd pid]
                          (c/add-children grd pid children))
                        grid parents)
                id)))

(defn children
  [grid id]
  (:chldr (c/get grid id)))

;; ===================================
;; IComponent Implementation
;; ===================================


(defmethod c/add (c/comp-key :grp)
  [grid c-type props coord]
  ;; The coord is ignored, since a group has no position of its own; only its props are stored
  ;; under the new id.
  (let [id (c/c-id c-type)]
    [(assoc-in grid (c/path id) props) id]))

;; These methods route the generic component multimethods to the group functions above, so grid
;; code can treat a group like any other component.
(defmethod c/area (c/comp-key :grp)
  [grid id]
  (area grid id))

(defmethod c/remove (c/comp-key :grp)
  [grid id]
  (remove-group grid id))

(defmethod c/delete (c/comp-key :grp)
  [grid id]
  (delete grid id))

(defmethod c/move-to (c/comp-key :grp)
  [grid id new-coord]
  (move-to grid id new-coord))

(defmethod c/rotate (c/comp-key :grp)
  [grid id deg]
  (rotate grid id deg))

(defmethod c/mirror (c/comp-key :grp)
  [grid id axis]
  (mirror grid id axis))

(defmethod c/children (c/comp-key :grp)
  [grid id]
  (children grid id))

(defmethod c/add-children (c/comp-key :grp)
  [grid id children-ids]
  (add-to-group grid id children-ids))

(defmethod c/remove-children (c/comp-key :grp)
  [grid id children-ids]
  (remove-from-group grid id children-ids))

(defmethod c/duplicate (c/comp-key :grp)
  [grid id offset]
  (duplicate grid id offset))

;; ===================================
;; Constructor
;; ===================================

(defn create-group
  "Create a new group. Return the grid and the group id. [grid id]"

  ([grid children-ids]
   (create-group grid children-ids {}))

  ([grid children-ids props]
   ;; :chldr always overrides any :chldr passed in props, and the nil coord goes to the :grp add
   ;; method.
   (c/add grid :grp (assoc props :chldr children-ids) nil)))

;; ===================================
;; Relation
;; ===================================
(defmethod rel/possible-relations (c/comp-key :grp)
  [grid id o coord]
  nil)

;; Groups take part in no relations: this returns an empty map, and possible-relations above
;; returns nil.
(defmethod rel/relations (c/comp-key :grp)
  [grid id areas-t & more]
  {})

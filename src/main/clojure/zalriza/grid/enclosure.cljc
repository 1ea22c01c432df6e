;; Registers the :enc component type with the grid multimethods, storing an enclosure as props
;; whose corner nodes n1 and n2 carry :pos coordinates bounding a rectangle. The area is every
;; integer cell inside that rectangle. Adding and duplicating store props under a fresh id, while
;; move, mirror and rotate go to the conduits namespace. Relations merge touching and manual
;; relations, then add a default input or output link if the enclosure has none.
(ns zalriza.grid.enclosure
  (:require [zalriza.grid.components :as c]
            [zalriza.grid.basic :as g]
            [zalriza.grid.relations :as rel]
            [zalriza.grid.conduits :as con]
            [zalriza.helperfn :as hf]
            [clojure.set :as cs]))

;; Enclosure - representation of a box (area within the coordinates of nodes n1 and n2)
;; and connections between the conductors within.

(defmethod c/exists? (c/comp-key :enc) [grid id] true)

(defn min-max-coords
  "Return a map of min-max coords.
  (:min-x, :min-y, :max-x, :max-y)"
  [grid id]
  ;; The corners may come in any order, because each axis is sorted on its own. For example, n1 [5
  ;; 2] and n2 [1 4] give min-x 1, max-x 5, min-y 2, max-y 4.
  (let [{:keys [n1 n2]} (c/get grid id)
        coords (map :pos [n1 n2])
        sorted-x (sort (map first coords))
        sorted-y (sort (map second coords))]
    {:min-x (first sorted-x)
     :min-y (first sorted-y)
     :max-x (last sorted-x)
     :max-y (last sorted-y)}))

(defn enclosure-area [grid id]
  (let [{:keys [min-x min-y max-x max-y]} (min-max-coords grid id)
        range-x (range min-x (inc max-x))
        range-y (range min-y (inc max-y))]
    ;; Using inc makes both bounds inclusive, so the example above yields 5×3 = 15 cells, with x in
    ;; the outer loop.
    (for [x range-x
          y range-y]
      [x y])))

(defmethod c/add (c/comp-key :enc)
  [grid c-type props coord]
  ;; The coord argument is ignored, and the id depends only on c-type.
  (let [id (c/c-id c-type)]
    [(assoc-in grid (c/path id) props) id]))

(defn duplicate
  [grid id offset]
  (let [props (c/get grid id)
        n1-pos (g/offset-coords (get-in props [:n1 :pos]) offset)
        n2-pos (g/offset-coords (get-in props [:n2 :pos]) offset)]
    (c/add grid
           ;; The first element of the existing id is passed as the component type.
           (first id)
           (assoc-in (assoc-in props [:n1 :pos] n1-pos) [:n2 :pos] n2-pos)
           nil)))

(defn add-enclosure
  [grid props pos-n1 pos-n2]
  (c/add grid
         :enc
         (assoc-in (assoc-in props [:n1 :pos] pos-n1) [:n2 :pos] pos-n2)
         nil))

;; Path to a node's property in an enclosure
(defn node-path
  [enclosure-id node-id & args]
  (apply c/path (concat [enclosure-id node-id] args)))

(defmethod c/area (c/comp-key :enc)
  [grid id]
  (enclosure-area grid id))

(defmethod c/duplicate (c/comp-key :enc)
  [grid id offset]
  (duplicate grid id offset))

(defmethod c/get-position (c/comp-key :enc)
  [grid id]
  (c/center-pos grid id))

(defmethod c/move-to (c/comp-key :enc)
  [grid id new-coord]
  (con/move-to grid id new-coord))

(defmethod c/mirror (c/comp-key :enc)
  [grid id dir]
  (con/mirror grid id dir))

(defmethod c/rotate (c/comp-key :enc)
  [grid id deg]
  (con/rotate grid id deg))

(defmethod rel/accept-manual-relations? (c/comp-key :enc) [id]
  true)

(defmethod rel/possible-relations (c/comp-key :enc)
  [grid id o intersection-coords]
  {:from {:id id}
   :to {:id id}})

(defn enc-relations
  [grid id areas-table attr]
  (let [{:keys [in-id out-id]} attr
        touching-list (rel/find-touching id areas-table)
        tr (rel/touching-relations grid id touching-list)
        mr (rel/manual-relations grid id)
        existing-rels (concat tr mr)
        this-id {:id id}
        {:keys [net-in net-out]} (rel/net-in-out this-id existing-rels)
        ;; Make sure there is at least one input and one output
        g-in
        ;; If the enclosure has no incoming relation, it gets one from in-id, so it always has at
        ;; least one input.
        (if (empty? net-in)
          (conj existing-rels {:from in-id :to this-id})
          existing-rels)
        g-out
        (if (empty? net-out)
          (conj g-in {:from this-id :to out-id})
          g-in)]
    g-out))

(defmethod rel/relations (c/comp-key :enc)
  ([grid id areas-t attr]
   (enc-relations
    grid
    id
    areas-t
    ;; The defaults link to io "0" in and out, and any keys in attr override them.
    (merge {:in-id {:id [:io :in "0"]}
            :out-id {:id [:io :out "0"]}}
           attr)))
  ;; This arity passes nil attr, which merge treats as no overrides.
  ([grid id areas-t]
   (rel/relations grid id areas-t nil)))

;; Implements conduit components (ducts and pipes) on the grid as maps with two end nodes, :n1 and
;; :n2, each holding a position. The generic component multimethods for add, duplicate, move,
;; mirror, rotate and area all work by transforming both node positions together. The covered cells
;; are the rounded steps from :n1 to :n2. This ordered area feeds the relation builders, which
;; treat :n1 as the entry and :n2 as the exit and chain input, :n1, touched cells, :n2 and output
;; together.
(ns zalriza.grid.conduits
  (:require [zalriza.grid.components :as c]
            [zalriza.grid.relations :as rel]
            [zalriza.grid.basic :as g]
            [zalriza.grid.groups :as gg]
            [clojure.set :as cs]
            [zalriza.helperfn :as hf]))

;; Make it so :cnd is recognized as a component
(defmethod c/exists? (c/comp-key :cnd) [grid id] true)

;; Ducts and pipes inherit every :cnd method through isa? dispatch, and possible-relations uses
;; this hierarchy to tell conduits from other components.
(derive (c/comp-key :duct) (c/comp-key :cnd))
(derive (c/comp-key :pipe) (c/comp-key :cnd))


;; Misc conduit fns
(defn add-conduit
  "Add a conduit. Expects coordinates"
  [grid c-type pos-n1 pos-n2]
  (c/add grid
         c-type
         ;; Only node positions are set. c/add for :cnd stores this map as is and returns a [grid
         ;; id] pair, not a bare grid.
         (-> {}
             (assoc-in [:n1 :pos] pos-n1)
             (assoc-in [:n2 :pos] pos-n2))
         nil))

(defmethod c/add (c/comp-key :cnd) 
  [grid c-type props o]
  ;; The id is made from the type alone, and the last argument is not used.
  (let [id (c/c-id c-type)]
    [(assoc-in grid (c/path id) props) id]))

(defn duplicate
  [grid id offset]
  (let [props (c/get grid id)
        n1-pos (g/offset-coords (get-in props [:n1 :pos]) offset)
        n2-pos (g/offset-coords (get-in props [:n2 :pos]) offset)]
    ;; (first id) is the type part of the id, so the copy keeps the type but gets a new id, again
    ;; returned as a [grid id] pair.
    (c/add grid (first id) (-> props
                               (assoc-in [:n1 :pos] n1-pos)
                               (assoc-in [:n2 :pos] n2-pos)) nil)))

(defmethod c/duplicate (c/comp-key :cnd) [grid id offset] (duplicate grid id offset))

(defn move-to
  [grid id new-coord]
  ;; The offset is measured from the centre and floored per axis so that integer nodes stay
  ;; integer. For example, centre [2.5 3] moved to [5 5] gives offset [2 2].
  (let [offset (map (comp hf/floor -) new-coord (c/get-position grid id))]
    (-> grid
        ;; Both nodes shift by the same offset, so length and direction are unchanged.
        (update-in (c/path id :n1 :pos) #(mapv + offset %))
        (update-in (c/path id :n2 :pos) #(mapv + offset %)))))

(defmethod c/get-position (c/comp-key :cnd) [grid id] (c/center-pos grid id))
(defmethod c/move-to (c/comp-key :cnd) [grid id new-coord] (move-to grid id new-coord))

(defn mirror
  [grid id dir]
  (let [[ref-x ref-y] (c/center-pos grid id)
        mirror-fn (fn [current-pos]
                    ;; For dir :x, x is kept and y becomes 2*ref-y minus y; any other dir reflects
                    ;; x instead. For example, nodes [0 0] and [0 3] with centre [0 1.5] under :x
                    ;; swap to [0 3] and [0 0].
                    (let [[cur-x cur-y] current-pos
                          [delta-x delta-y] (map - [ref-x ref-y] current-pos)
                          new-pos (if (= dir :x) [cur-x (+ ref-y delta-y)] [(+ ref-x delta-x) cur-y])]
                      ;; int truncates because the centre can be fractional.
                      (mapv int new-pos)))]
    (-> grid
        (update-in (c/path id :n1 :pos) mirror-fn)
        (update-in (c/path id :n2 :pos) mirror-fn))))

(defmethod c/mirror (c/comp-key :cnd) [grid id dir] (mirror grid id dir))

(defn rotate
  [grid id deg]
  (let [[ref-x ref-y] (c/center-pos grid id)
        rotate-fn (fn [current-pos]
                    ;; delta points from the node to the centre, and the node ends at the centre
                    ;; minus the rotated delta. For example, centre [1 0], node [0 0] and 90
                    ;; degrees give delta [1 0], rotated delta [0 1] and result [1 -1].
                    (let [[delta-x delta-y] (map - [ref-x ref-y] current-pos)
                          new-delta [(- (* delta-x (hf/degrees-cos deg)) (* delta-y (hf/degrees-sin deg)))
                                     (+ (* delta-x (hf/degrees-sin deg)) (* delta-y (hf/degrees-cos deg)))]]
                      ;; Rounding snaps the trigonometric results back onto grid cells.
                      (mapv (comp hf/round -) [ref-x ref-y] new-delta)))]
    (-> grid
        (update-in (c/path id :n1 :pos) rotate-fn)
        (update-in (c/path id :n2 :pos) rotate-fn))))

(defmethod c/rotate (c/comp-key :cnd) [grid id deg] (rotate grid id deg))

(defn conduit-area
  "Give all the coordinates that be considered convered by the
  conduit."
  ([start end] (conduit-area start end (c/find-dir start end)))
  ([start end dir]
   ;; Steps incr times along dir from start, rounding each point, and stops at the first point
   ;; equal to end, which is included. For example, [0 0] to [0 2] with dir [0 1] gives [[0 0] [0
   ;; 1] [0 2]]. The loop ends only when a rounded step lands exactly on end.
   (loop [coords [] incr 0]
     (let [new-coord (vec (map hf/round (map + start
                                             (map #(* incr %) dir))))]
       (if (every? true? (map = new-coord end))
         (conj coords new-coord)
         (recur (conj coords new-coord)
                (inc incr))))))) 

(defn conduit-length [start end]
  (let [[x1 y1] start
        [x2 y2] end]
    ;; Euclidean distance between the nodes, not the count of covered cells.
    (hf/hypotenuse (- x2 x1) (- y2 y1))))

(defmethod c/area (c/comp-key :cnd) [grid id]
  (let [{n1 :n1 n2 :n2} (c/get grid id)
        pos-n1 (:pos n1)
        pos-n2 (:pos n2)]
    ;; The area is ordered from :n1 to :n2, an order that sub-cnd-coords keeps.
    (conduit-area pos-n1 pos-n2)))

(defn conduit-type
  "Return the type of conduits (:duct, :pipe, ...).
  Default to :duct if nothing is found."
  [grid id]
  (or (:type (c/get grid id)) :duct))

(defn node-path
  [conduit-id node-id & args]
  (apply c/path (concat [conduit-id node-id] args)))

(defn set-node-color
  [grid id node-id color]
  (let [p (node-path id node-id :col)]
    ;; A nil color removes the :col key instead of storing nil.
    (if color
      (assoc-in grid p color)
      (hf/dissoc-in grid p))))

(defn set-conduit-color
  [grid id color]
  (-> grid
      (set-node-color id :n1 color)
      (set-node-color id :n2 color)))

;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;
;; Functions for relations

(defn get-direction
  [grid id]
  (let [{n1 :n1 n2 :n2} (c/get grid id)]
    (c/find-dir (:pos n1) (:pos n2))))

;; Conduit relations
(defmethod rel/accept-manual-relations? (c/comp-key :cnd) [id] true)
(defmethod rel/wrap-manual-relations (c/comp-key :cnd) [rel dir]
  ;; Outgoing manual relations attach to :n2 and incoming ones to :n1, matching node-relation.
  (if (= :from dir)
    (assoc rel :sub :n2)
    (assoc rel :sub :n1)))

;; Check if nodes are in contact with other elements.
;; Return a relation if so, otherwise nil.
(defn node-relation
  [grid id intersection-coords]
  (let [n1-pos (get-in grid (c/path id :n1 :pos))
        n2-pos (get-in grid (c/path id :n2 :pos))]
    ;; If a node intersect, then it's a relation
    (or
     ;; :n1 is checked first, so when both nodes lie in the intersection only the :n1 relation is
     ;; returned.
     (when (some #{n1-pos} intersection-coords)
       {:to {:id id :sub :n1}})
     (when (some #{n2-pos} intersection-coords)
       {:from {:id id :sub :n2}}))))

(defmethod rel/possible-relations (c/comp-key :cnd)
  [grid id other-id intersection-coords]
  ;; A cross relation is placed at the first intersecting cell only.
  (let [coord (first intersection-coords)]
    (cond
      (isa? (c/dispatch-id other-id) (c/comp-key :cnd))
      ;; When it's the same type of conduit, only check for node relations
      (if (= (c/dispatch-id other-id) (c/dispatch-id id))
        (or (node-relation grid id intersection-coords)
            (when (node-relation grid other-id intersection-coords)
              ;; Cross relation
              {:to {:id id :coord coord} :from {:id id :coord coord}}))
        nil)

      ;; When the other component isn't a conduit, if it doesn't touch a node, it's a cross relation
      :else
      ;; Against a non-conduit this never returns nil, because any contact away from a node becomes
      ;; a cross relation.
      (or (node-relation grid id intersection-coords)
          {:to {:id id :coord coord} :from {:id id :coord coord}}))))

(defn sub-cnd-coords
  "Find out which subconduit coords have relations with other
  components."
  ([grid id]
   (sub-cnd-coords grid id (rel/areas-table grid (c/all-ids grid))))
  ([grid id areas-table]
   (sub-cnd-coords grid id areas-table (rel/find-touching id areas-table)))
  ([grid id areas-table touching-list]
   (let [pos1 (get-in grid (c/path id :n1 :pos))
         pos2 (get-in grid (c/path id :n2 :pos))
         this-area (get areas-table id)
         touching-coord (apply cs/union #{pos2 pos1}
                               (map :intersection touching-list))]
     ;; Filtering this-area keeps the :n1-to-:n2 order. For example, area [[0 0] [0 1] [0 2]]
     ;; touched at [0 1] keeps all three cells in that order.
     (filter touching-coord this-area))))

(defn sub-cnd-relations
  "Build all the relations going from 1 end of the conduit to the
  other end."
  [grid id sub-cnd-coords existing-rels attr]
  (let [coords-qty (count sub-cnd-coords)
        {out-id :out-id
         in-id :in-id} attr]
    (->>
     ;; Relations with captured node and redirecting relations
     (for [[index _] (map-indexed vector sub-cnd-coords)]
       (let [;; Current coord considered
             this-sub (cond
                        (= index 0) {:id id :sub :n1}
                        (= index (dec coords-qty)) {:id id :sub :n2}
                        :else {:id id :coord (nth sub-cnd-coords index)})
             g1 (if (and (not= 0 index) (not= index coords-qty))
                  [{:from (if (= 1 index)
                            {:id id :sub :n1}
                            {:id id :coord (nth sub-cnd-coords (dec index))})
                    :to this-sub}]
                  [])
             g2 (if (and (= 0 index) (not (some #(= (:to %) this-sub) existing-rels)))
                  ;; in-id feeds :n1 only if no touching or manual relation already ends at :n1.
                  (conj g1 {:from in-id :to this-sub})
                  g1)
             g3 (if (and (= index (dec coords-qty)) (not (some #(= (:from %) this-sub) existing-rels)))
                  ;; :n2 feeds out-id only if nothing already leaves :n2. With a single coord,
                  ;; index 0 is also the last, so :n1 gets both links.
                  (conj g2 {:from this-sub
                            :to out-id})
                  g2)]
         g3))
     (apply concat)
     (remove nil?))))

;; Return all the relations for a conduit.
(defn cnd-relations
  [grid id areas-table attr]
  ;; touching-list is computed once and shared with sub-cnd-coords so both see the same contacts.
  (let [touching-list (rel/find-touching id areas-table)
        tr (rel/touching-relations grid id touching-list)
        mr (rel/manual-relations grid id)
        existing-rels (concat tr mr)
        sub-cnds (sub-cnd-coords grid id areas-table touching-list)
        sub-cnds-rel (sub-cnd-relations grid id sub-cnds existing-rels attr)]
    ;; 2 nodes relations, components connections + captured node, cross relations
    (concat existing-rels sub-cnds-rel)))

(defmethod rel/relations (c/comp-key :cnd)
  ;; Re-enters the multimethod with nil attr, so the defaults below apply.
  ([grid id areas-t] (rel/relations grid id areas-t nil))
  ([grid id areas-t attr]
   ;; Entries in attr override the default :in-id and :out-id endpoints.
   (cnd-relations grid id areas-t
                  (merge {:in-id {:id [:io :in "0"]}
                          :out-id {:id [:io :out "0"]}}
                         attr))))

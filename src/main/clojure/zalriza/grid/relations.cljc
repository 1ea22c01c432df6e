;; Stores relations between grid components under :relations and derives more of them, both from
;; stored manual entries and from components whose areas share coordinates. grid-relations builds
;; one areas table and dispatches relations for each id. By default that joins touching relations,
;; where possible-relations is asked from both sides and only shared directions are kept, with the
;; manual ones. A remove hook drops stored relations whenever a component is removed. Relation
;; lists become loom digraphs that can be pruned, merged or serialized while keeping paths, and on
;; the JVM rhiz-label gives each node a label by component type.
(ns zalriza.grid.relations
  (:require [zalriza.grid.components :as c]
            [zalriza.helperfn :as hf]
            [clojure.set :as cs]
            [loom.graph :as l]))

;;------------------------------------------------------------------------------ Component methods


(defmethod c/path (c/comp-key :rel) [id & args]
  ;; Relation paths are always rooted at [:relations id], and any extra keys descend inside that
  ;; relation.
  (concat [:relations id] args))

(defmethod c/add (c/comp-key :rel) [grid c-type props coord]
  ;; Stores props under a fresh id and returns the pair [grid id]; coord is ignored for relations.
  (let [id (c/c-id c-type)]
    [(assoc-in grid (c/path id) props) id]))

;;------------------------------------------------------------------------------- Relations

(defn make-relation
  "Convert IDs into a simple relation map."
  [from-id to-id]
  {:from {:id from-id}
   :to   {:id to-id}})

(defn add-relation [grid from-id to-id]
  ;; Returns the [grid rel-id] pair from c/add, not just the grid.
  (c/add grid :rel (make-relation from-id to-id) nil))

(defn remove-relation [grid rel-id]
  (hf/dissoc-in grid [:relations rel-id]))

(defn find-all-relations-with-id
  "Return a map with only the relations containing the provided id."
  [grid id]
  (let [rels (get-in grid [:relations])]
    (into {}
          (remove nil?
                  (for [[rel-id rel-m] rels]
                    ;; An id matches when either endpoint's :id equals it, so {:from {:id A} :to
                    ;; {:id B}} is found for both A and B.
                    (when (some #{id} (mapv :id ((juxt :from :to) rel-m)))
                      [rel-id rel-m]))))))

;; Hook the relation cleanup to component removal
(c/add-remove-hook! ::relations (fn [grid id]
                                  ;; The matching ids are computed once, from the grid as it was
                                  ;; before any relation was removed.
                                  (reduce (fn [grid rel-id] (remove-relation grid rel-id))
                                          grid
                                          (keys (find-all-relations-with-id grid id)))))

;; Manual relations

(defmulti wrap-manual-relations
  "Given a relation
  direction (:from/:to) and an ID, return a wrapped destination ID.
  Ex: [:id 1] ---> {:id [:id 1] :sub :n1}"
  ;; Dispatches on the type of the endpoint's :id; dir tells the method which end it is wrapping.
  (fn [rel dir] (c/dispatch-id (:id rel))))

;; With no specific method the endpoint map is returned unchanged.
(defmethod wrap-manual-relations :default [rel dir]
  rel)

(defn manual-relations [grid id]
  (let [rels (vals (find-all-relations-with-id grid id))]
    ;; Both ends of every stored relation touching id are passed through wrap-manual-relations.
    (for [r rels] (-> r
                      (update :from #(wrap-manual-relations % :from))
                      (update :to #(wrap-manual-relations % :to))))))

;; Automatic relations

(defmulti accept-manual-relations?
  (fn [id] (c/dispatch-id id)))

(defmethod accept-manual-relations? :default [id]
  nil)

(defn areas-table
  "Generate a table of component ids associated with their area."
  [grid ids]
  (into {} (for [id ids] [id (c/area grid id)])))

(defn find-touching
  "Return a collection of map with the ID of the touching component
  and the intersection area."
  [id areas-table]
  ;; An id missing from the table gets an empty area, so it touches nothing.
  (let [target (set (get areas-table id []))]
    ;; The component itself is dropped so it never matches its own area.
    (remove nil? (for [[pot-id pot-area] (dissoc areas-table id)
                       :let [inter (cs/intersection target (set pot-area))]]
                   (when (seq inter)
                     {:id pot-id :intersection inter})))))

(defmulti possible-relations
  ""
  (fn [grid id other-id intersection-coords] (c/dispatch id)))

;; The default offers both directions, each keyed to {:id id}, so two default components accept
;; either direction.
(defmethod possible-relations :default [grid id _ intersection-coords]
  {:from {:id id} :to {:id id}})

(defn mirror-relations [relations]
  ;; Swapping :from and :to lets the other component's answer be compared key by key with the first
  ;; one's.
  (cs/rename-keys relations {:from :to :to :from}))

(defn build-relations
  "Check each component to see if some relations are compatible.
  Return a collection of relations."
  [grid id1 id2 intersection-coords]
  ;; Example with two default components: rels1-map is {:from {:id 1} :to {:id 1}}, and the
  ;; mirrored rels2-map is {:to {:id 2} :from {:id 2}}. Both keys match, giving {:from {:id 1} :to
  ;; {:id 2}} and {:to {:id 1} :from {:id 2}}.
  (let [rels1-map (possible-relations grid id1 id2 intersection-coords)
        rels1 (keys rels1-map)
        rels2-map (mirror-relations (possible-relations grid id2 id1 intersection-coords))
        rels2 (keys rels2-map)
        matching-rels (cs/intersection (set rels1) (set rels2))]
    (for [rel matching-rels
          :let [mirror-rel (if (= :from rel) :to :from)]]
      {rel (get rels1-map rel)
       mirror-rel (get rels2-map rel)})))

(defn touching-relations [grid id touching-list]
  ;; The source id is kept aside because the destructuring below rebinds id to each touching
  ;; component.
  (let [src-id id]
    (apply concat (for [{:keys [id intersection]} touching-list]
                    (build-relations grid src-id id intersection)))))

(defn net-in-out
  "Return a map of the net ins and outs of this ID."
  ([this-id rels]
   ;; The single-id form uses the same id for incoming and outgoing checks.
   (net-in-out this-id this-id rels))
  ([this-in-id this-out-id rels]
   ;; Example for A with A->B, B->A and C->A: coming-in is #{B C} and going-out is #{B}, so net-in
   ;; is #{C} and net-out is empty.
   (let [coming-in (set (map :from (filter #(= this-in-id (:to %)) rels)))
         going-out (set (map :to (filter #(= this-out-id (:from %)) rels)))]
     {:net-in  (cs/difference coming-in going-out)
      :net-out (cs/difference going-out coming-in)})))

(defn find-relations [grid id areas-table]
  (let [t-list (find-touching id areas-table)
        tr (touching-relations grid id t-list)
        mr (manual-relations grid id)]
    (concat tr mr)))

(defmulti relations
  "Return all known relations with this item."
  ;; Dispatch looks only at id; the extra arguments are passed through to the method.
  (fn [grid id areas-table & attrs]
    (c/dispatch id)))

;; The default takes exactly one attr, which grid-relations always supplies.
(defmethod relations :default [grid id areas-t attr]
  (find-relations grid id areas-t))

(defn grid-relations
  "Return a collection of all the relations for the given grid."
  ([grid]
   (grid-relations grid {}))
  ([grid attr]
   (let [ids (c/all-ids grid)
         at (areas-table grid ids)]
     ;; The areas table is built once for all ids. With default methods a touching pair yields its
     ;; relations when either id is processed, so they appear once per side.
     (remove nil? (mapcat #(relations grid % at attr) ids)))))

;;------------------------------------------------------------------------------- Cnd pathfinding

(defn in-out [type in-out-id]
  [:io type (or in-out-id "0")])

(defn is-in-out? [o] (= (first o) :io))

;;------------------------------------------------------------------------------- Graph utils

(defn rels->digraph
  "Convert a collection of relations into a digraph."
  [rels]
  ;; Each relation becomes an edge between its endpoint maps, so {:id X} and {:id X :sub :n1} are
  ;; separate nodes.
  (apply l/digraph (map (juxt :from :to) rels)))

(defn nodes [graph]
  (l/nodes graph))

(defn successors [graph node]
  (l/successors graph node))

;; Node extraction

(defn replace-node [graph target-node new-node]
  (let [sucs (l/successors graph target-node)
        preds (l/predecessors graph target-node)
        new-edges (concat (for [s sucs] [new-node s])
                          (for [p preds] [p new-node]))]
    ;; The new node and its edges are added before the target is removed, and removing the target
    ;; also drops the target's edges.
    (as-> graph graph
      (l/add-nodes graph new-node)
      (apply l/add-edges graph new-edges)
      (l/remove-nodes graph target-node))))

(defn extract-node
  "Remove a node from the graph while replacing any of its existing
  edges with its neighbour as to keep the graph's general paths
  intact."
  [graph node]
  (let [sucs (l/successors graph node)
        preds (l/predecessors graph node)
        new-edges (mapcat (fn [s] (for [p preds :when (not= s p)] [p s])) sucs)]
    (as-> graph graph
      (l/remove-nodes graph node)
      (apply l/add-edges graph new-edges))))

(defn extract-nodes [graph nodes]
  ;; Extractions run in sequence, so each one sees the edges added by the one before.
  (reduce extract-node graph nodes))

(defn filter-nodes-by-family [c-type nodes]
  ;; Family is tested on each node's :id, ignoring any :sub or :coord in the node map.
  (filter #(c/is-of-family? (:id %) c-type) nodes))

(defn extract-cnd-node
  "Remove a node from the graph while replacing any of its existing
  edges with its neighbour as to keep the graph's general paths
  intact."
  [graph node]
  ;; Uses the same rewiring as extract-node: predecessors link to successors, with self-links
  ;; skipped.
  (let [sucs (l/successors graph node)
        preds (l/predecessors graph node)
        new-edges (mapcat (fn [s] (for [p preds :when (not= s p)] [p s])) sucs)]
    (as-> graph graph
      (l/remove-nodes graph node)
      (apply l/add-edges graph new-edges))))

(defn serialize-objects-on-conduits
  "Given a graph, will transform the parallel relations of
  conduits/objects into a serial one, in order to obtain the following
  form: 
  cnd -> obj -> cnd
  WARNING: Does not support more than one object at a given coord."
  [digraph]
  ;; For an object node, takes conduit nodes that are both successor and predecessor of it, moves
  ;; their outgoing and incoming edges onto the object, then deletes those conduits. Example:
  ;; c1<->o with c1->c2 leaves o->c2.
  (let [obj-fn (fn [dg rel-map]
                 (let [filter-cnd (partial filter-nodes-by-family :cnd)
                       sucs (filter-cnd (l/successors dg rel-map))
                       preds (filter-cnd (l/predecessors dg rel-map))
                       target-ids (cs/intersection (set sucs) (set preds))]
                   (if (not (seq target-ids))
                     dg
                     (reduce (fn [dg i]
                               ;; Neighbours are read from the current graph, so edges moved by an
                               ;; earlier conduit are included.
                               (let [to-removed-sucs (l/successors dg i)
                                     to-remove-preds (l/predecessors dg i)]
                                 (as-> dg dg
                                   (apply l/remove-edges dg (for [s to-removed-sucs] [i s]))
                                   (apply l/add-edges dg (for [s to-removed-sucs
                                                               :when (not= s rel-map)] [rel-map s]))
                                   (apply l/remove-edges dg (for [p to-remove-preds] [p i]))
                                   (apply l/add-edges dg (for [p to-remove-preds
                                                               :when (not= p rel-map)] [p rel-map]))
                                   (l/remove-nodes dg i))))
                             dg target-ids))))
        obj-nodes-fn (fn [dg] (filter #(c/is-of-family? (:id %) :obj) (l/nodes dg)))]
    (reduce obj-fn
            digraph
            (obj-nodes-fn digraph))))

(defn prune-graph
  "Extract nodes from the graph when the result of (pred node) is true."
  [graph pred]
  ;; The predicate is applied to the node set before any extraction happens.
  (extract-nodes graph
                 (filter pred (l/nodes graph))))

;; Node merging

(defn replace-nodes
  "Replace multiple nodes by a single node. Useful to merge clusters
  into a single node while keeping the in/out relations."
  [graph target-nodes new-node]
  ;; Example: merging T1 and T2 into N with A->T1, T1->T2 and T2->B gives A->N and N->B. Edges
  ;; inside the cluster vanish, and edges to new-node itself are skipped so no self-loop is made.
  (let [coming-in (mapcat #(l/predecessors graph %) target-nodes)
        going-out (mapcat #(l/successors graph %) target-nodes)
        net-coming-in (remove (set target-nodes) coming-in)
        net-going-out (remove (set target-nodes) going-out)
        new-edges (concat (for [i net-coming-in
                                :when (not= i new-node)] [i new-node])
                          (for [o net-going-out
                                :when (not= o new-node)] [new-node o]))]
    (as-> graph graph
      ;; Targets are removed before new-node is added, so a new-node that is also in target-nodes
      ;; is added back.
      (apply l/remove-nodes graph target-nodes)
      (l/add-nodes graph new-node)
      (apply l/add-edges graph new-edges))))

;;------------------------------------------------------------------------------- Rhizome utils

#?(:clj
   (defmulti rhiz-label
     ;; Dispatches on the component type of the node's :id; the reader conditional limits these
     ;; labels to the JVM.
     (fn [grid node] (c/dispatch (:id node)))))

#?(:clj
   (defmethod rhiz-label :default [grid node]
     {:label (c/string-id (:id node))}))

#?(:clj
   (defmethod rhiz-label (c/comp-key :saeb) [grid node]
     (let [id (:id node)
           label (or (c/get-inside grid id [:name])
                     (c/get-inside grid id [:cat]))]
       {:label (str "SAEB "  label)})))

#?(:clj
   (defmethod rhiz-label (c/comp-key :cnd) [grid node]
     (let [id (:id node)
           label (c/get-inside grid id (c/path id :name))
           cnd-coord (or (:coord node) [(:sub node)])]
       {:label (str label cnd-coord)})))

#?(:clj
   (defmethod rhiz-label (c/comp-key :obj) [grid node]
     (let [id (:id node)
           label (or (c/get-inside grid id [:name])
                     (c/get-inside grid id [:symbol])
                     (c/string-id (:id node)))]
       {:label label})))

#?(:clj
   (defmethod rhiz-label (c/comp-key :tpl-itm) [grid node]
     (let [id (:id node)
           label (or (c/get-inside grid id (c/path id :name))
                     (c/string-id id))]
       {:label label})))

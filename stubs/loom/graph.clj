;; Stand-in for loom.graph (not served by any registry here): a persistent directed graph with
;; the members zalriza.grid.relations calls.
(ns loom.graph)

(defrecord Digraph [nodeset out in])

(defn nodes [g] (:nodeset g))

(defn successors [g node] (get-in g [:out node] #{}))

(defn predecessors [g node] (get-in g [:in node] #{}))

(defn add-nodes [g & ns]
  (update g :nodeset into ns))

(defn add-edges
  "Add [from to] edges, and their nodes."
  [g & edges]
  (reduce (fn [g [from to]]
            (-> (add-nodes g from to)
                (update-in [:out from] (fnil conj #{}) to)
                (update-in [:in to] (fnil conj #{}) from)))
          g edges))

(defn remove-edges [g & edges]
  (reduce (fn [g [from to]]
            (-> g
                (update-in [:out from] disj to)
                (update-in [:in to] disj from)))
          g edges))

(defn remove-nodes
  "Remove the nodes and every edge that touches them."
  [g & ns]
  (reduce (fn [g n]
            (-> (apply remove-edges g (concat (for [s (successors g n)] [n s])
                                              (for [p (predecessors g n)] [p n])))
                (update :nodeset disj n)
                (update :out dissoc n)
                (update :in dissoc n)))
          g ns))

(defn digraph
  "A graph of the given [from to] edges and other nodes."
  [& inits]
  ;; An adjacency map passed as init becomes a single node here. In loom, `digraph` reads such a
  ;; map as edges.
  (reduce (fn [g x] (if (vector? x) (add-edges g x) (add-nodes g x)))
          (->Digraph #{} {} {}) inits))

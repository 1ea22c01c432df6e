;; Turns the component grid into a nested export of SAEB groups, and classifies group categories
;; against a fixed category tree. Walks up and down the grid feed both the category lookups and the
;; search for SAEB groups, which stops at the nearest group on each branch. For export, conduit
;; objects in the grid's relation digraph are serialized, then equipment nodes are replaced by the
;; SAEB group that contains them. export-saeb drives this: it finds the top-level groups, collapses
;; the graph onto their leaf groups, and recursively builds each group's map.
(ns zalriza.grid.sponsored.hydro-quebec.saeb
  (:require [zalriza.grid.components :as c]
            [zalriza.grid.relations :as rel]
            [zalriza.grid.bacnet :as bac]
            [zalriza.grid.selection :as gsel]
            [zalriza.helperfn :as hf]))

;; Puts the SAEB component key under the group key in Clojure's global hierarchy, so isa? checks
;; and multimethods on the group key also accept SAEB groups.
(derive (c/comp-key :saeb)
        (c/comp-key :grp))

;; Lists direct descendants first, then each descendant's own subtree in turn; an id reachable by
;; two routes appears more than once.
(defn find-all-descendants [grid id]
  (let [des (c/descendants grid id)]
    (remove nil?
            (concat des
                    (mapcat (partial find-all-descendants grid)
                            des)))))

(defn find-closest-descendant-cat [grid id]
  ;; some returns the first non-nil :cat in find-all-descendants order. Direct children win, but
  ;; anything under the first child is checked before the second child's children.
  (some (fn [x]
          (get-in grid (c/path x :cat)))
        (find-all-descendants grid id)))

(defn find-all-ancestors [grid id]
  (let [parents (c/parents grid id)]
    (remove nil?
            (concat parents
                    (mapcat (partial find-all-ancestors grid)
                            parents)))))

(defn find-closest-ancestor-cat [grid id]
  (some (fn [x]
          (get-in grid (c/path x :cat)))
        (find-all-ancestors grid id)))

;; Each node has a :label and optional sub-categories under :chdr; :group recurs under many
;; branches.
(def categories
  {:global {:label "Global"}
   :secondary {:label "Secondary"
               :chdr 
               {:input {:label "Input"
                        :chdr
                        {:group {:label "Group"}}}
                :central {:label "Central"
                          :chdr
                          {:mixing {:label "Mixing"}
                           :group {:label "Group"}}}
                :terminal {:label "Terminal"
                           :chdr
                           {:group {:label "Group"}}}
                :zonal {:label "Zonal"
                        :chdr
                        {:group {:label "Group"}}}
                :return {:label "Return"
                         :chdr
                         {:part1 {:label "Part1"
                                  :chdr
                                  {:group {:label "Group"}}}
                          :part2 {:label "Part2"
                                  :chdr
                                  {:group {:label "Group"}}}
                          :part3 {:label "Part3"
                                  :chdr
                                  {:group {:label "Group"}}}
                          :chdr
                          {:group {:label "Group"}}}}}}
   :primary {:label "Primary"
             :chdr
             {:cooling-water-loop {:label "Cooling water loop"
                                   :chdr
                                   {:group {:label "Group"}}}
              :hot-water-loop {:label "Hot water loop"
                               :chdr
                               {:group {:label "Group"}}}
              :domestic-hot-water-loop {:label "Domestic hot water loop"
                                        :chdr
                                        {:group {:label "Group"}}}
              :humidifier-loop {:label "Humidifier loop"
                                :chdr
                                {:group {:label "Group"}}}
              :mixed-water-loop {:label "Mixed water loop"
                                 :chdr
                                 {:group {:label "Group"}}}
              :other-loop {:label "Other loop"
                           :chdr
                           {:group {:label "Group"}}}}}})

(defn find-group-ids [grid]
  (c/all-ids-of-type grid :saeb))

(defn find-dependencies 
  ([grid ids]
   ;; gsel/dependencies is called as (dependencies grid acc id), threading one map through every id
   ;; starting from {}.
   (reduce (partial gsel/dependencies grid) {} ids)))

(defn find-top-group-ids
  ([grid]
   (find-top-group-ids grid
                       (find-group-ids grid)))
  ([grid ids]
   (let [deps (find-dependencies grid ids)]
     (gsel/find-top-level-components ids deps))))


(defn build-cat-parents 
  "Given a category map, return a map containing the path to
  each category.
  --> {:part [:secondary :return]
       ...}"
  ([clas-m] (build-cat-parents clas-m []))
  ([clas-m parents]
   ;; Example: :input maps to [:secondary], :part1 to [:secondary :return], :mixing to [:secondary
   ;; :central]. A key reused in several branches keeps whichever path merge sees last, and an
   ;; empty map gives nil.
   (apply merge (remove nil?
                        (for [[k v] clas-m]
                          (merge
                            {k parents}
                            (if-let [chdr (:chdr v)]
                              (build-cat-parents chdr (conj parents k)) 
                              nil)))))))

(def cat-parents
  ;; :group's path would depend only on merge order, so it gets no entry.
  (dissoc (build-cat-parents categories)
          :group))

(defn is-system? [cat]
  ;; :group is ruled out here because, having no entry in cat-parents, it would otherwise count as
  ;; a system; every other absent key, nil included, returns true.
  (cond (= :group cat) nil
        :else (not (seq (get cat-parents cat)))))

(defn is-subsystem? [cat]
  ;; Exactly one parent: :input ([:secondary]) qualifies, :part1 ([:secondary :return]) does not.
  (let [parents (get cat-parents cat)]
    (and (seq parents)
         (not (seq (drop 1 parents))))))

(defn is-part? [cat]
  (#{:part2 :part3 :part1} cat)) 

(defn is-group? [cat]
  (#{:group :mixing} cat))

(defn cat-type
  "Return the category type as a keyword (:system, :subsystem, :part, :group)."
  [cat]
  ;; Order matters: :mixing has two parents, so it fails the system and subsystem tests and falls
  ;; through to :group.
  (cond
    (is-system? cat) :system
    (is-subsystem? cat) :subsystem
    (is-part? cat) :part
    (is-group? cat) :group
    :else nil))

(defn trim-categories-by-path
  "Given a path (ie [:secondary :mixing]), will trim the categories
  map."
  [categories-map path]
  ;; Example: path [:secondary :central] keeps only :secondary, whose :chdr keeps only :central
  ;; with all its children; select-keys copies each entry whole, so labels survive. An empty path
  ;; returns the map unchanged.
  (let [first-cat (first path)
        remaining-path (rest path)
        this-level-map (select-keys categories-map [first-cat])]
    (cond
      (not (seq path)) categories-map
      (seq remaining-path) (update-in this-level-map [first-cat :chdr]
                                      trim-categories-by-path remaining-path)
      :else this-level-map)))

(defn isa-saeb? [id]
  (c/is-of-family? id :saeb))

(defn substitute-saeb
  "In a relations graph, substitute the children of SAEB groups for the groups themselves."
  [rel-graph grid saeb-ids]
  ;; Nodes are read once from the incoming graph, not from the graph as the reduce rewrites it.
  (let [nodes (rel/nodes rel-graph)]
    (reduce (fn [graph s-id]
              ;; Only SAEB ids themselves are filtered out; non-SAEB ids below a nested SAEB group
              ;; are still targets.
              (let [target-ids (set (filter #(not (isa-saeb? %))
                                            (find-all-descendants grid s-id)))
                    matching-nodes (filter #(some #{(:id %)} target-ids) nodes)]
                (rel/replace-nodes graph matching-nodes {:id s-id})))
            rel-graph
            saeb-ids)))

(defn saeb-relation-graph [grid rel-graph saeb-ids]
  ;; Conduits are serialized and pruned first, equipment is folded into groups next, and the prune
  ;; keyed on non-SAEB ids comes last, so equipment is mapped to its group before that predicate
  ;; applies.
  (rel/prune-graph
    (substitute-saeb 
      (rel/prune-graph
        (rel/serialize-objects-on-conduits rel-graph)
        #(c/is-of-family? (:id %) :cnd))
      grid
      saeb-ids)
    (comp not isa-saeb? :id)))

(defn find-saeb-descendants
  "Recursively search the children until a SAEB group is found."
  [grid id]
  ;; Each descendant is returned as soon as it is a SAEB group, otherwise searched below, so only
  ;; the nearest group on each branch is found and id itself is never tested. For A → folder F → B
  ;; → C, searching from A gives [B].
  (let [this-fn
        (fn this-fn [grid id]
          (if (isa-saeb? id)
            [id]
            (remove nil?
                    (mapcat (partial this-fn grid)
                            (c/descendants grid id)))))]
    (mapcat (partial this-fn grid) (c/descendants grid id))))

(defn find-saeb-last-descendants [grid id]
  ;; Recurses until a group has no SAEB groups below: A → B → C gives [C], and a group with none
  ;; gives [id].
  (let [saeb-ids (find-saeb-descendants grid id)]
    (if (seq saeb-ids)
      (mapcat (partial find-saeb-last-descendants grid) saeb-ids)
      [id])))

(defn children-relation-graph [grid saeb-id]
  (let [rel-graph (rel/rels->digraph (rel/grid-relations grid))]
    (saeb-relation-graph grid rel-graph
                         (find-saeb-descendants grid saeb-id))))

(defn export-objects [grid obj-id]
  ;; The nil check keeps bac/short-id from being called when no BACnet reference exists.
  (let [bref (bac/bacnet-ref grid obj-id)]
    (hf/remove-nils {:id (c/string-id obj-id)
                     :name (c/get-inside grid obj-id [:name])
                     :symbol (c/get-inside grid obj-id [:symbol])
                     :bacnet-ref (if (nil? bref)
                                   nil
                                   (bac/short-id bref))})))

;; Only groups listed in inner-ids export their outgoing connections.
(defn export-saeb-item
  [grid rel-graph bottom-saeb-rel-graph inner-ids saeb-id]
  (let [saeb-grps (find-saeb-descendants grid saeb-id)]
    (hf/remove-nils
      {:id (c/string-id saeb-id)
       :name (get-in grid (c/path saeb-id :name))
       :objects (seq (map (partial export-objects grid)
                          (filter #(c/is-of-family? % :obj)
                                  (c/children grid saeb-id))))
       :category (c/get-inside grid saeb-id [:cat])
       :tags (c/get-inside grid saeb-id [:tags])
       :output-to-groups (if (some #{saeb-id} inner-ids)
                           (seq (map (comp c/string-id :id)
                                (rel/successors bottom-saeb-rel-graph {:id saeb-id})))
                           nil)
       :subgroups (if (seq saeb-grps)
                    (map (partial export-saeb-item
                                  grid
                                  rel-graph
                                  bottom-saeb-rel-graph
                                  inner-ids)
                         saeb-grps)
                    nil)}
      )))

(defn export-saeb [grid]
  ;; A top group with no subgroups is its own leaf, so it still appears in inner-ids and exports
  ;; outgoing links.
  (let [top-ids (find-top-group-ids grid)
        inner-ids (mapcat (partial find-saeb-last-descendants grid)
                          top-ids)
        rel-graph (rel/rels->digraph (rel/grid-relations grid))
        bottom-saeb-rel-graph (saeb-relation-graph grid rel-graph inner-ids)]
    {:saeb-version "1.0.2"
     :groups (for [id top-ids]
               (export-saeb-item grid rel-graph bottom-saeb-rel-graph
                                 inner-ids id))}))

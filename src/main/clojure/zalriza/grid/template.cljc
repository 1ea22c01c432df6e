;; Turns a group into a template: a container whose first-level children are stored under wrapped
;; IDs tagged with the template number, plus a map of numbered items, each an instance of the whole
;; sub-grid with optional per-item property overrides. add-template and remove-template switch
;; between plain and wrapped IDs by rewriting every occurrence in the grid, and template-subgrid
;; rebuilds an unwrapped view of the contents. Item IDs of the form [:tpl-itm tpl comp n] dispatch
;; like their component and read merged sub-component and item data. A TSV table round-trips item
;; names and BACnet references. Relation generation copies the subgrid's relations once per item
;; and wires the template's :in and :out ports to default I/O IDs when nothing else connects them.
(ns zalriza.grid.template
  (:require [zalriza.grid.components :as c]
            [zalriza.grid.basic :as b]
            [zalriza.grid.bacnet :as bac]
            [zalriza.grid.relations :as rel]
            [zalriza.grid.groups :as grp]
            [zalriza.helperfn :as hf]
            [clojure.set :as cs]
            [clojure.walk :as w]))

;;TEMPLATE COMPONENTS
;;A template component is a container of multiple sub-
;;components, in the same way as a group component.
;;A template usually represents a list of instances (could
;;be a single instance too) of the same piece of system.
;;Bacnet IDs can be attached to all or some of the
;;sub-components of a template.
;;Template relations are always many to many.

;Template component
(defmethod c/exists? (c/comp-key :tpl)
  [grid id] true)

;; Any multimethod keyed on component type that has a group method and no template method falls
;; back to the group one, which the group calls below rely on.
(derive (c/comp-key :tpl) (c/comp-key :grp))

;Template sub-component should NOT exist on their own.
(defmethod c/exists? (c/comp-key :tpl-sub)
  [grid id] nil)

;Return a modified ID that is used to FETCH AND STORE
;the component in the main grid data structure.
;Here we wrap the subcomponent id to tell us that it is a
;subcomponent of that type of template.
(defn wrap-sub-id [tpl-id id]
  ;; The template number is the last element of its ID and is prepended as a tag, e.g. template
  ;; [:tpl "3"] and child [:pump "5"] give [[:tpl-sub "3"] :pump "5"].
  (into [[:tpl-sub (last tpl-id)]] id))

;; Inverse of wrap-sub-id: drops the leading tag, so [[:tpl-sub "3"] :pump "5"] becomes [:pump
;; "5"]; the vec makes the result compare equal to the plain vector ID. A plain ID stays as it is.
(defn pop-sub-id [id]
  (if (coll? (first id)) (vec (rest id)) id))

;We dispatch as if this subcomponent doesn't exist
(defmethod c/dispatch (c/comp-key :tpl-sub) [id]
  ;; Dispatching on the unwrapped ID lets a wrapped sub-component reuse every method of its own
  ;; component type.
  (c/dispatch (pop-sub-id id)))

;; Maps each plain ID to its wrapped form, ready for postwalk-replace; duplicate ids collapse to
;; one entry.
(defn sub-ids-map [tpl-id ids]
  (into {} (for [id ids] [id (wrap-sub-id tpl-id id)])))

;; Maps each wrapped ID back to its plain form; the first element is dropped unconditionally, so
;; ids must already be wrapped.
(defn reverse-sub-ids-map [ids]
  (into {} (for [id ids] [id (pop-sub-id id)])))

(defn create-template [grid props]
  (c/add grid :tpl props nil))

(defn add-template [grid grp-id]
  ;; The template is created holding the group's children, then every occurrence of those child IDs
  ;; anywhere in the grid, including component keys, relation endpoints and the new :chldr list, is
  ;; swapped for the wrapped form. The group itself is left in place. Returns [grid template-id].
  (let [children-ids (c/children grid grp-id)
        [n-grid tpl-id] (create-template grid {:chldr children-ids})
        new-ids-map (sub-ids-map tpl-id children-ids)]
    [(w/postwalk-replace new-ids-map n-grid) tpl-id]))

(defn remove-template [grid id]
  (let [children-ids (c/children grid id)
        new-ids-map (reverse-sub-ids-map children-ids)]
    ;; IDs are unwrapped across the whole grid before the group removal runs, so the removal sees
    ;; the children under their plain IDs.
    (grp/remove-group (w/postwalk-replace new-ids-map grid) id)))

(defmethod c/remove (c/comp-key :tpl)
  [grid id] (remove-template grid id))

(defmethod c/delete (c/comp-key :tpl) [grid id]
  (grp/delete grid id))

(defn add-to-template [grid id new-ids]
  ;; An unknown template id leaves the grid untouched.
  (if-let [tpl-props (c/get grid id)]
    (let [new-ids-map (sub-ids-map id new-ids)
          new-props (update-in tpl-props [:chldr] #(distinct (concat % (vals new-ids-map))))]
      ;; The :chldr update appends only IDs not already listed; the grid-wide replacement then
      ;; renames the added components and any relations referencing them. Already wrapped IDs are
      ;; not matched again because none of their elements equals a plain ID.
      (w/postwalk-replace new-ids-map (c/set grid id new-props)))
    grid))

(defmethod c/add-children (c/comp-key :tpl)
  [grid id children-ids]
  (add-to-template grid id children-ids))

(defn template-subgrid
  "Return the template 'subgrid'."
  [grid id]
  ;; Only first-level children are wrapped, so only those need unwrapping; :comps is cut down to
  ;; all descendants while other top-level keys such as :relations are kept whole.
  (let [target-ids (c/children grid id) ;;We always operate on the first level
        all-children (grp/find-all-descendants grid id)]
    (w/postwalk-replace (reverse-sub-ids-map target-ids) ;;Undo the IDs change
                        (update-in grid [:comps]
                                   (fn [comps] (select-keys comps all-children))))))

;All children of an instance are of this type.
;Given the ID of the template, the component sub-id and an item sub-id,
;construct an item ID of the type:
;[:tpl-itm <tpl-ID> <comp-sub-id> <item-num>]
(defn tpl-item-id
  [tpl-id comp-id item-id]
  [:tpl-itm tpl-id comp-id (last item-id)])

;Strip the template item ID of its extra information and
;return the original component sub-id.
(defn strip-tpl-item-id
  [tpl-i-id]
  ;; Example: [:tpl-itm [:tpl "3"] [:pump "5"] 2] gives [:pump "5"]; the template ID and item
  ;; number are discarded.
  (let [[_ _ comp-id _] tpl-i-id]
    comp-id))

(defn get-all-item-ids
  "Given a template ID, return all its item IDs."
  [grid id]
  ;; Items live in a map under the template's :items path keyed by [:itm n]; the result is its keys
  ;; in map order, or nil when there are no items.
  (->> (c/path id :items)
       (get-in grid)
       (keys)))

;COMPONENT
(defmethod c/descendants (c/comp-key :tpl)
  [grid id]
  ;; Every component of the unwrapped subgrid is crossed with every item, components outer and
  ;; items inner, e.g. 3 components and 2 items give 6 IDs like [:tpl-itm tpl-id [:pump "5"] 2];
  ;; with no items the result is empty.
  (let [comp-ids (c/all-ids (template-subgrid grid id))
        item-ids (get-all-item-ids grid id)]
    (apply concat (for [c comp-ids]
           (for [i item-ids]
             (tpl-item-id id c i))))))

;Sub-components report no descendants of their own
(defmethod c/descendants (c/comp-key :tpl-sub) [grid id]
  nil)

;; Dispatches on the embedded component ID, so an item behaves like its component type for every
;; method not overridden below.
(defmethod c/dispatch (c/comp-key :tpl-itm)
  [id] (c/dispatch (strip-tpl-item-id id)))

(defn subgrid-bacnet-ids
  "Return all the subgrid component IDs that can receive a bacnet reference."
  [grid id]
  ;; Only first-level children are considered, and they are still in wrapped form here.
  (->> (c/children grid id)
       (filter bac/can-bacnet?)))

(defn gen-item-id
  "Given a template ID, generate a new subitem ID.
   The result will be of the form : [:itm <number>]"
  [grid tpl-id]
  ;; Sorting the numeric parts and taking the last gives the maximum, so items [:itm 1] and [:itm
  ;; 4] yield [:itm 5]; gaps are never reused. A template without items gets [:itm 1].
  (let [item-ids (get-all-item-ids grid tpl-id)
        new-id-num (inc (or (last (sort (map last item-ids))) 0))]
    [:itm new-id-num]))

(defn add-item
  "Add an instance to the template. Return the new grid and the new instance id."
  [grid id item-props]
  ;; Writes straight to the generated path; the caller gets [grid new-item-id].
  (let [new-id (gen-item-id grid id)]
    [(assoc-in grid (c/path id :items new-id) item-props) new-id]))

(defn remove-item
  [grid id itm-id]
  ;; Only the item's stored overrides are removed; the shared sub-components stay intact.
  (hf/dissoc-in grid (c/path id :items itm-id)))

(defn construct-item-props [grid id]
  ;; Item values win over shared sub-component values, e.g. sub-component {:name "P" :x 1} with
  ;; item data {:x 2} gives {:name "P" :x 2}; comp-id must be the plain ID since it is wrapped
  ;; again for the lookup.
  (let [[_ tpl-id comp-id i-num] id
        sub-comp-id (wrap-sub-id tpl-id comp-id)
        comp-data (c/get grid sub-comp-id)
        item-data (get-in grid (c/path tpl-id :items [:itm i-num] comp-id))]
    ;;Merge with right-hand precedence
    (merge comp-data item-data)))

;;Some basic finger implementations
(defmethod c/get-inside (c/comp-key :tpl-itm)
  [grid id ks] (get-in (construct-item-props grid id) ks))

;; An item's path points into the owning template's :items map, so anything written through it,
;; such as a BACnet reference, is stored as an override that construct-item-props merges back in.
(defmethod c/path (c/comp-key :tpl-itm)
  [id & args]
  (let [[_ tpl-id comp-id itm-num] id]
     (apply c/path (concat [tpl-id :items [:itm itm-num] comp-id] args))))

(defmethod c/descendants (c/comp-key :tpl-itm)
  [grid id]
  ;; Each child of the item's sub-component is passed through pop-sub-id and given the same item
  ;; number, so item descendants mirror the sub-component tree per item.
  (let [[_ tpl-id comp-id i-num] id
        children (map pop-sub-id
                      (c/children grid (wrap-sub-id tpl-id comp-id)))]
    (for [c children]
      (tpl-item-id tpl-id c [:itm i-num]))))

;;;;;;;;;;;;;;;;;;;;;;
;;BACNET EXTENSION;;;;
;;;;;;;;;;;;;;;;;;;;;;

;One row per item: item name, then the short bacnet references
;of the sub-components that can receive one

(defn bacnet-table [grid id]
  ;; Columns follow subgrid-bacnet-ids and rows follow item number, which matches the row-to-item
  ;; mapping of update-from-bacnet-table-tsv.
  (let [comp-ids (subgrid-bacnet-ids grid id)
        item-ids (sort-by last (get-all-item-ids grid id))]
    (for [i-id item-ids]
      ;; Missing names and missing references become empty strings so every row keeps the same
      ;; column count.
      (cons (or (get-in grid (c/path id :items i-id :name)) "")
            (for [c-id comp-ids]
              (let [tpl-i-id (tpl-item-id id c-id i-id)]
                (if-let [br (bac/bacnet-ref grid tpl-i-id)]
                  (bac/short-id br)
                  "")))))))

;;Use TSV (Tab separated values) for now
(defn bacnet-table-tsv
  "Given a template ID, construct a TSV table with the item name and
  the various BACnet references (short ID)"
  [grid id]
  (hf/write-tsv (bacnet-table grid id)))

(defn update-from-bacnet-table-tsv
  "Read the table string and update the template accordingly"
  [grid id table-string]
  ;; Row k of the table is written to the k-th existing item in number order; rows past the last
  ;; item go to new items numbered after it, created by assoc-in.
  (let [data (hf/read-tsv table-string)

        ;Make the bacnet IDs into their long forms
        data (for [row data]
               (cons (first row) (map bac/read-short-id (rest row))))
        num-of-rows (count data)
        comp-ids (subgrid-bacnet-ids grid id)

        ;The paths for the first column (items names)
        ;and the various bacnet IDs
        item-nums (sort (map last (get-all-item-ids grid id)))
        rows-paths (for [i-num (take num-of-rows
                                     (concat item-nums (iterate inc (last (gen-item-id grid id)))))]
                     (cons (c/path id :items [:itm i-num] :name)
                           (for [c-id comp-ids]
                             ;; Reference columns use the same order as bacnet-table, via
                             ;; subgrid-bacnet-ids.
                             (bac/ref-path
                              (tpl-item-id id c-id [i-num])))))

        ;; We associate a path to the data it is supposed to have: key val
        ;; We partition the sequence in pairs
        updates-ks-vals (partition 2 (mapcat
                                       ;; interleave stops at the shorter of paths and cells, so
                                       ;; extra cells are ignored and absent trailing cells leave
                                       ;; their paths untouched.
                                       (fn [rks row-data]
                                         (interleave rks row-data))
                                       rows-paths data))]
    (reduce (fn [current-grid [k v]]
              ;; A nil value removes the stored entry instead of writing nil.
              (if v ;;True if the new value is not nil
                (assoc-in current-grid k v)
                (hf/dissoc-in current-grid k)))
            grid updates-ks-vals)))

;;;;;;;;;;;;;;;;;;;;;;;;;;;;;
;RELATIONS IMPLEMENTATION;;;;
;;;;;;;;;;;;;;;;;;;;;;;;;;;;;

;Given a template, return :in, :out or both,
;depending on what happens inside the template.
(defn subgrid-net-in-out
  [grid id]
  ;; Uses every descendant, not just the first level, so a relation counts as inside when both ends
  ;; are anywhere within the template.
  (let [all-children (grp/find-all-descendants grid id)] ;We take everything inside
    ;; Result is a distinct sequence of :in and :out, empty when no relation crosses the template
    ;; boundary.
    (->> (for [[_ rel] (:relations grid)] ;;For each rel
           (let [from-id (get-in rel [:from :id])
                 to-id (get-in rel [:to :id])
                 from-match (some #{from-id} all-children)
                 to-match (some #{to-id} all-children)]
             (cond
               (and from-match to-match) nil ;inside relation (from A to B)
               from-match :out
               to-match :in
               :else nil))) ;;outside relation
         (remove nil?)
         (distinct))))

;Considers only the first level of the template, and tags each
;relation with its direction relative to the template.
(defn template-inner-relations
  [grid id]
  ;; Each relation is classified against first-level children only. :trans is set when the outside
  ;; end is itself a template sub-component, which build-trans-rels later uses to pass such
  ;; relations through unchanged.
  (let [target-ids (c/children grid id)] ;Only first level of the template
    (into {}
          (for [[rel-id rel] (:relations grid)] ;for each relation
            (let [from-id (get-in rel [:from :id])
                  to-id (get-in rel [:to :id])
                  from-match (some #{from-id} target-ids)
                  to-match (some #{to-id} target-ids)]
              (cond
                (and from-match to-match) [rel-id {:rel-type :inside
                                                   :rel rel}]
                from-match [rel-id {:rel-type :from ;;from inside to outside the template
                                    :trans (c/is-of-type? to-id :tpl-sub)
                                    :rel rel}]
                to-match [rel-id {:rel-type :to  ;;from outside to inside template
                                  :trans (c/is-of-type? from-id :tpl-sub)
                                  :rel rel}]
                :else [rel-id {:rel-type :outside
                               :rel rel}]))))))

(defn redirect-trans-rels
  "When a relation is from/to a template, redirect it to the template
  sub-component instead of the outside component."
  [grid inner-rels]
  (let [;;Build the replacement map
        ;;that replaces the outside id with the template sub one in the relations struct.
        replace-rels-map
        ;; Each crossing relation maps its outside endpoint to its inside endpoint, and the
        ;; replacement rewrites every occurrence of that outside ID in the relations map; if one
        ;; outside ID crosses to several inside components, into {} keeps the last one.
        (into {}
              (remove nil?
                      (for [[_ {rel-type :rel-type rel :rel}] inner-rels]
                        (cond
                          (= rel-type :from) [(get-in rel [:to :id])  ;;sub-comp
                                              (get-in rel [:from :id])] ;;outside
                          (= rel-type :to) [(get-in rel [:from :id])  ;;outside
                                            (get-in rel [:to :id])] ;;sub-comp
                          :else nil))))]
    (update-in grid [:relations]
               (fn [p] (w/postwalk-replace replace-rels-map p)))))

(defn build-trans-rels
  "Build the trans-template relations"
  [grid inner-rels]
  (->>
   (for [[_ {t :trans r :rel}] inner-rels]
     ;; :inside and :outside entries carry no :trans key, so they drop out along with non-trans
     ;; crossings.
     (when t r))
   (remove nil?)))

(defmethod rel/accept-manual-relations? (c/comp-key :tpl) [id] true)

(defmethod rel/wrap-manual-relations (c/comp-key :tpl)
  [rel dir]
  ;; Manual relations leaving a template attach to its :out port and all others to :in, matching
  ;; possible-relations below.
  (if (= :from dir)
    (assoc rel :sub :out)
    (assoc rel :sub :in)))

;; The other arguments are ignored: a template always exposes one outgoing :out point and one
;; incoming :in point.
(defmethod rel/possible-relations (c/comp-key :tpl)
  [grid id o intersection-coords]
  {:from {:id id :sub :out} ;A component can connect from its "out"
   :to {:id id :sub :in}}) ;and to its "in"

(defmethod rel/accept-manual-relations? (c/comp-key :tpl-sub) [id] true)

;; Sub-components keep manual relations as given, with no port tag.
(defmethod rel/wrap-manual-relations (c/comp-key :tpl-sub)
  [rel dir]
  rel)

;Relations of the template subgrid, with the trans-template
;relations redirected to the sub-components
(defn subgrid-relations
  [grid id inner-rels attrs]
  ;; The subgrid has its first-level IDs unwrapped, while inner-rels was built on the full grid
  ;; with wrapped IDs.
  (let [sub-grid (template-subgrid grid id)]
    (rel/grid-relations
     (redirect-trans-rels sub-grid inner-rels)
     attrs)))

;; Produces one copy of rels per item, concatenated in item order, e.g. 2 items and 3 relations
;; give 6.
(defn duplicate-sub-relations [tpl-id item-ids rels]
  (apply concat
         (for [i item-ids]
           (w/postwalk
            (fn [m]
              (or
               ;; Any map with an :id is retargeted to that item's ID unless it is the template
               ;; itself, whose :in and :out ports all copies share, or a wrapped sub-component;
               ;; everything else passes through unchanged.
               (and (map? m)
                    (when-let [c-id (:id m)]
                      (when (and (not= c-id tpl-id)
                                 (not (c/is-of-type? c-id :tpl-sub)))
                        (assoc m :id (tpl-item-id tpl-id c-id i)))))
               m))
            rels))))

(defn gen-relations [grid tpl-id areas-table attr]
  (let [this-in-id {:id tpl-id :sub :in}
        this-out-id {:id tpl-id :sub :out}
        inner-rels (template-inner-relations grid tpl-id)
        trans-rels (build-trans-rels grid inner-rels)
        inner-relations (subgrid-relations
                         grid tpl-id inner-rels
                         {:in-id this-in-id :out-id this-out-id})

        touching-list (rel/find-touching tpl-id areas-table)
        tr (rel/touching-relations grid tpl-id touching-list)
        mr (rel/manual-relations grid tpl-id)

        existing-rels (concat tr mr trans-rels)

        ;; How much the template connect INto or OUTside?
        subgrid-in-out (subgrid-net-in-out grid tpl-id)
        {net-in :net-in
         net-out :net-out} (rel/net-in-out this-in-id this-out-id existing-rels)
        {in-id :in-id out-id :out-id} attr]

    ;; When duplication yields nothing, for example with no items or no inner relations, a direct
    ;; :in to :out relation keeps the template passable. conj on this sequence prepends the
    ;; relations added below.
    (cond->
        ;;Always add the inner relations (if no-one, we add the custom :in-out)
        (concat existing-rels (or (seq (duplicate-sub-relations
                                       tpl-id (get-all-item-ids grid tpl-id) inner-relations))
                                   [{:from this-in-id :to this-out-id}]))

      ;;If nothing enters the template and nothing inside
      ;;the subgrid enters it, connect the default in-id
      (and (empty? net-in) (not (some #{:in} subgrid-in-out)))
      ;; in-id and out-id come from attr; the relations method supplies defaults for both.
      (conj {:from in-id :to this-in-id})

      (and (empty? net-out) (not (some #{:out} subgrid-in-out)))
      (conj {:from this-out-id :to out-id})

      ;; if the "in" only receives, or the "out" only sends, link in to out
      (or (and (some #(= (:to %) this-in-id) existing-rels)
               (not (some #(= (:from %) this-in-id) existing-rels)))
          (and (some #(= (:from %) this-out-id) existing-rels)
               (not (some #(= (:to %) this-out-id) existing-rels))))
      ;; Only existing-rels are checked, not the duplicated inner relations, so a port that is only
      ;; fed from outside still gets the in-to-out link.
      (conj {:from this-in-id :to this-out-id}))))

(defmethod rel/relations (c/comp-key :tpl)
  ([grid id areas-t attr]
   (gen-relations grid id areas-t
                  ;; Default ports are the :io IDs numbered "0"; keys present in attr override
                  ;; them.
                  (merge {:in-id {:id [:io :in "0"]}
                          :out-id {:id [:io :out "0"]}} attr)))
  ;; Passes nil attr, so both defaults apply.
  ([grid id areas-t]
   (rel/relations grid id areas-t nil)))

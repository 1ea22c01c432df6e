;; Unit tests for the library below the API: helpers, the formula language, BACnet references and
;; value scaling, the file-backed stores, and the grid model. The grid tests thread an immutable
;; grid map. Each add returns `[new-grid id]`, and later steps must use that new grid. The store
;; tests write real files under random or test ids and remove what they add. `zalriza.grid.require`
;; is required without an alias, and none of its members are called.
(ns zalriza.library-test
  (:require [clojure.test :refer [deftest is testing]]
            [zalriza.helperfn :as hf]
            [zalriza.math.string-fn :as sf]
            [zalriza.grid.require]
            [zalriza.grid.components :as c]
            [zalriza.grid.objects :as obj]
            [zalriza.grid.conduits :as cnd]
            [zalriza.grid.bacnet :as bac]
            [zalriza.grid.relations :as rel]
            [zalriza.grid.groups :as grp]
            [zalriza.grid.enclosure :as enc]
            [zalriza.grid.text-box :as txt]
            [zalriza.grid.link :as lnk]
            [zalriza.grid.selection :as sel]
            [zalriza.grid.template :as tpl]
            [zalriza.grid.sponsored.hydro-quebec.saeb :as saeb]
            [zalriza.grid.basic :as basic]
            [zalriza.db.file-atom :as fa]
            [zalriza.db.users :as users]
            [zalriza.db.organizations :as org]
            [zalriza.db.symbols.symbols :as sy]
            [zalriza.svg :as svg]))

(deftest helper-rules
  (testing "dissoc-in removes the maps it leaves empty, and only those"
    ;; Removing `:y` leaves `:x` empty, which leaves `:a` empty; both are dropped, and `:b` is
    ;; untouched.
    (is (= {:b 2} (hf/dissoc-in {:a {:x {:y 1}} :b 2} [:a :x :y])))
    ;; `:a` still holds `:z`, so it stays.
    (is (= {:a {:z 3}} (hf/dissoc-in {:a {:x 1 :z 3}} [:a :x]))))
  (is (nil? (hf/safe-divide 1 0)))
  ;; Empty cells at the end and in the middle must survive the round trip. This relies on the -1
  ;; limit in `read-tsv`.
  (let [rows [["pump" "10.analog-input.2" ""] ["fan" "" "3.binary-value.1"]]]
    (is (= rows (hf/read-tsv (hf/write-tsv rows))))))

(deftest formula-language
  ;; The test expects `:main` to be the last line's value, (2 + 3) * 2 = 10. That means "A"
  ;; assigned in upper case is read as `a`, and the comment line is skipped.
  (let [f (sf/build-fn "A = 2\n// a comment\na * 3 + sin(0)\nsum(a 3) * max(1 2)")]
    (is (== 10 (get-in (f {}) [:output :main])))
    ;; Division by zero inside a formula gives nil rather than throwing.
    (is (nil? (get-in ((sf/build-fn "1 / 0") {}) [:output :main])))
    ;; within(5 1 10) is true, so the `if` takes avg(1 3) = 2.
    (is (== 2 (get-in ((sf/build-fn "if(within(5 1 10) avg(1 3) 9)") {}) [:output :main])))
    (is (== 2 (get-in ((sf/build-fn "if(0.0 1 2)") {}) [:output :main])) "a double zero is false")
    ;; 1 and 1.0 compare as equal here, so `<>` gives false.
    (is (false? (get-in ((sf/build-fn "1 <> 1.0") {}) [:output :main])))
    ;; A malformed formula throws when it is built, not when it runs.
    (is (thrown? clojure.lang.ExceptionInfo (sf/build-fn "1 +* 2")))))

(deftest grid-objects-and-conduits
  (let [[g id] (obj/add-object {} {:symbol "pump"} [2 3])
        g (obj/rotate g id 270)]
    (is (= 270 (:rot (c/get g id))))
    ;; 270 + 90 reaches 360, which counts as 0, and a zero rotation key is removed.
    (is (nil? (:rot (c/get (obj/rotate g id 90) id))) "rotation back at 0 is removed")
    (let [g (obj/inverse-signal g id)]
      (is (:inv-sig (get-in g (bac/conf-path id))))
      ;; Inverting the signal twice removes the whole BACnet config entry, not just the flag.
      (is (nil? (get-in (obj/inverse-signal g id) (bac/conf-path id)))))
    (is (nil? (c/get (c/remove g id) id)))
    (is (c/is-of-type? id [:obj "x"]))
    (is (not (c/is-of-type? id [:grp "x"]))))
  ;; The conduit's cells include both ends: `[0 0]` to `[0 2]` gives three cells.
  (is (= [[0 0] [0 1] [0 2]] (cnd/conduit-area [0 0] [0 2])))
  ;; A 3 by 4 offset gives length 5.
  (is (== 5 (cnd/conduit-length [0 0] [3 4]))))

(deftest bacnet-refs
  (let [ref {:device-id "10" :object-type "binary-input" :object-instance "2"}]
    (is (= ref (bac/read-short-id (bac/short-id ref)))))
  ;; A binary object with present value 1 is scaled to 100, at 100 percent and active.
  (is (= {:present-value 100 :percent 100 :active true :binary true}
         (bac/process-value {:binary true} {:present-value 1})))
  ;; Inverted on the default 0–100 range: 100 − 30 = 70.
  (is (= 70 (:present-value (bac/process-value {:inv-sig true} {:present-value 30}))))
  (testing "a range that starts above zero"
    ;; On 10–110, inverting maps 30 to 10 + 110 − 30 = 90, and 110 is 100 percent.
    (is (= 90 (:present-value (bac/process-value {:inv-sig true :min-val 10 :max-val 110}
                                                  {:present-value 30}))))
    (is (= 100 (:percent (bac/process-value {:min-val 10 :max-val 110} {:present-value 110})))))
  (is (nil? (:percent (bac/process-value {} {}))) "no present value"))

(deftest file-atom-keeps-the-last-state
  (let [f (java.io.File/createTempFile "file-atom" ".db")
        a (fa/create-file-atom! 0 f)]
    ;; 400 increments run concurrently, and `dorun` forces them all. The file must end holding 400,
    ;; so the last write to disk carries the last state.
    (dorun (pmap (fn [_] (swap! a inc)) (range 400)))
    (is (= 400 (fa/load-data f)))
    (.delete f)))

(deftest users-and-passwords
  ;; A random email keeps reruns from colliding with users left in the store.
  (let [email (str (hf/r-id) "@test")]
    (users/add-user! {:email email :password "secret"})
    (is (users/valid-password? email "secret"))
    (is (not (users/valid-password? email "wrong")))
    (users/update-password! email "other")
    (is (users/valid-password? email "other"))
    (is (some #{email} (users/list-users)))
    (users/delete-user! email)
    (is (nil? (users/get-user email)))))

(deftest organizations
  (let [id (org/add-org! "Acme test" "boss@acme")]
    (org/add-org-member! id "eve@acme" #{:viewer})
    ;; `is-member?` returns the member's map, not a boolean.
    (is (= {:roles #{:viewer} :email "eve@acme"} (org/is-member? id "eve@acme")))
    (is (nil? (org/is-member? id "nobody@acme")))
    (is (some #{id} (org/get-orgs-for-member "boss@acme")))
    (org/delete-org! id)
    (is (nil? (org/get-org id)))))

(deftest symbol-store-and-svg
  (is (:is-default? (sy/symbol-info "o-test" "default-pump")))
  ;; The input has a script element, an onload attribute and a data: href, all of which must be
  ;; gone from the stored file.
  (let [id (sy/add-symbol! "o-test" {:symbol-name "X"}
                           "<svg><script>x()</script><rect onload=\"x()\" width=\"2\"/><image href=\"data:x\"/></svg>")
        stored (slurp (sy/svg-filename "o-test" id))]
    (is (= "X" (:symbol-name (sy/symbol-info "o-test" id))))
    ;; The stored markup is rewritten, with attributes in single quotes.
    (is (re-find #"<rect width='2'" stored))
    (is (not (re-find #"script|onload|data:" stored)))
    ;; data: URLs are removed also under `xlink:href` and with mixed-case types.
    (is (not (re-find #"data:" (svg/cleanse-svg-string
                                "<svg><image xlink:href=\"data:image/SVG+xml;base64,AA\"/></svg>"))))
    ;; This only checks that a doctype on the same line as the markup does not make cleansing fail.
    (is (svg/cleanse-svg-string "<!DOCTYPE svg PUBLIC \"-//W3C//DTD SVG 1.1//EN\" \"s.dtd\"><svg/>")
        "a doctype on the line of the markup")
    (sy/delete-symbol! "o-test" id)
    (is (nil? (sy/symbol-info "o-test" id)))))

(defn- two-objects-grid []
  ;; A pump at `[0 0]` and a fan at `[2 0]`, one empty cell apart, shared by several tests.
  (let [[g a] (obj/add-object {} {:symbol "pump" :name "P1"} [0 0])
        [g b] (obj/add-object g {:symbol "fan" :name "F1"} [2 0])]
    [g a b]))

(deftest relations-digraph
  (let [[a b x] [{:id :a} {:id :b} {:id :x}]
        g (rel/rels->digraph [(rel/make-relation :a :x) (rel/make-relation :x :b)])
        g2 (rel/replace-node g x {:id :y})]
    (is (= #{x} (set (rel/successors g a))))
    (is (= #{{:id :y}} (set (rel/successors g2 a))))
    (is (= #{b} (set (rel/successors g2 {:id :y}))))
    (is (not (contains? (set (rel/nodes g2)) x))))
  (let [[g a b] (two-objects-grid)
        [g r] (rel/add-relation g a b)]
    ;; The relation is found from its target b.
    (is (= [r] (keys (rel/find-all-relations-with-id g b))))))

(deftest grid-groups-and-selection
  (let [[g a b] (two-objects-grid)
        [g gid] (grp/create-group g [a b])
        r (c/rotate g gid 90)]
    ;; The group's centre is `[1 0]`. The offsets (−1, 0) and (1, 0) turn by 90° into (0, −1) and
    ;; (0, 1), giving `[1 -1]` and `[1 1]`.
    (is (= [[1 -1] [1 1]] (map #(c/get-position r %) [a b])) "right angles land on whole cells")
    (is (= [90 90] (map #(:rot (c/get r %)) [a b])))
    ;; The area covers both objects, but only the group id is returned, not its members.
    (is (= [gid] (sel/find-selected-components g [[-1 -1] [3 1]])))
    ;; The group is ordered before its member.
    (is (= [gid a] (sel/order-by-dependencies g [a gid])))
    (let [g (sel/set-selection g [gid])]
      ;; Deleting the selected group also removes its children, leaving no components.
      (is (empty? (c/all-ids (sel/delete-selection g)))))
    (is (= [b] (c/children (c/remove g a) gid)) "the remove hook updates the group"))
  (let [[g a b] (two-objects-grid)
        [g x] (obj/add-object g {:symbol "x"} [1 0])]
    ;; x at `[1 0]` touches both a and b, so starting from a reaches all three.
    (is (= #{a b x} (set (sel/get-selection (sel/select-all-touching g a)))))))

(deftest grid-enclosures-text-boxes-and-links
  (let [[g e] (enc/add-enclosure {} {} [3 1] [1 2])
        [g t] (txt/add-text-box g {:txt "T @bac.object-name @bac.units.x"} [5 5])
        [g l] (lnk/add-link g {:href "x"} [6 6])]
    ;; Corners `[3 1]` and `[1 2]` span x 1–3 and y 1–2, which is 3 × 2 = 6 cells.
    (is (= 6 (count (c/area g e))))
    (let [[g2 e2] (c/duplicate g e [1 1])]
      ;; Duplicating with offset `[1 1]` moves each corner node by one cell on both axes.
      (is (= [[4 2] [2 3]] (map #(get-in g2 (enc/node-path e2 % :pos)) [:n1 :n2]))))
    ;; The test expects `:status-flags` and `:present-value` even though the text names only
    ;; object-name and units.
    (is (= #{:status-flags :present-value :object-name :units} (set (txt/needed-properties g t))))
    (is (= [6 6] (:pos (c/get g l))))))

(deftest grid-templates
  (let [[g a b] (two-objects-grid)
        [g gid] (grp/create-group g [a b])
        [g tid] (tpl/add-template g gid)
        table "AHU-1\t10.analog-input.1\t\nAHU-2\t10.analog-input.2\t10.binary-output.3"
        _ (is (= [:itm 1] (second (tpl/add-item g tid {}))))
        g (tpl/update-from-bacnet-table-tsv g tid table)]
    (is (= table (tpl/bacnet-table-tsv g tid)))
    ;; The two imported rows took items 1 and 2, so the next one is 3.
    (is (= [:itm 3] (second (tpl/add-item g tid {}))))
    (is (= 4 (count (c/descendants g tid))))
    (testing "importing the exported table after an item was removed"
      (let [g (tpl/remove-item g tid [:itm 1])
            exported (tpl/bacnet-table-tsv g tid)
            g (tpl/update-from-bacnet-table-tsv g tid exported)]
        ;; Re-importing the exported table keeps the remaining item 2 rather than adding new items,
        ;; and the export is unchanged.
        (is (= [[:itm 2]] (tpl/get-all-item-ids g tid)))
        (is (= exported (tpl/bacnet-table-tsv g tid))))))
  (let [[g a b] (two-objects-grid)
        [g inner] (grp/create-group g [a b])
        [g outer] (grp/create-group g [inner])
        [g tid] (tpl/add-template g outer)
        [g _] (tpl/add-item g tid {})]
    ;; Items of a template over nested groups copy the inner group's objects, with ids of the form
    ;; `[:tpl-itm tid obj 1]`.
    (is (= #{[:tpl-itm tid a 1] [:tpl-itm tid b 1]} (set (c/descendants g [:tpl-itm tid inner 1]))))))

(deftest grid-saeb-export
  (let [[g a b] (two-objects-grid)
        [g _] (cnd/add-conduit g :cnd [0 0] [2 0])
        [g s1] (c/add g :saeb {:chldr [a] :name "In" :cat :input} nil)
        [g s2] (c/add g :saeb {:chldr [b] :name "Out" :cat :terminal} nil)
        [g top] (c/add g :saeb {:chldr [s1 s2] :name "Sys" :cat :secondary} nil)
        [group] (:groups (saeb/export-saeb g))
        [in out] (:subgroups group)]
    (is (= (c/string-id top) (:id group)))
    ;; The conduit from a (in "In") to b (in "Out") makes "In" output to "Out".
    (is (= [(c/string-id s2)] (:output-to-groups in)))
    (is (= [{:id (c/string-id b) :name "F1" :symbol "fan"}] (:objects out)))
    (is (= :subsystem (saeb/cat-type :input)))))

(deftest grid-cell-regions-and-outlines
  ;; Diagonal neighbours `[0 0]` and `[1 1]` count as touching, while `[5 5]` forms its own region.
  (is (= #{#{[0 0] [1 1]} #{[5 5]}} (set (vals (basic/touching-regions [[0 0] [1 1] [5 5]])))))
  (let [[path & more] (basic/sort-and-separate-segments (basic/generate-segments [[0 0] [1 0]]))]
    (is (nil? more))
    ;; Two adjacent cells form one closed outline of 6 unit segments.
    (is (= 6 (count path)))
    (is (= (ffirst path) (second (last path))) "the outline is closed"))
  ;; A single cell gives 4 segments.
  (is (= 4 (count (basic/generate-segments-with-fraction [[0 0]])))))

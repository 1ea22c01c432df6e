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
            [zalriza.db.users :as users]
            [zalriza.db.organizations :as org]
            [zalriza.db.symbols.symbols :as sy]
            [zalriza.svg :as svg]))

(deftest helper-rules
  (testing "dissoc-in removes the maps it leaves empty, and only those"
    (is (= {:b 2} (hf/dissoc-in {:a {:x {:y 1}} :b 2} [:a :x :y])))
    (is (= {:a {:z 3}} (hf/dissoc-in {:a {:x 1 :z 3}} [:a :x]))))
  (is (nil? (hf/safe-divide 1 0)))
  (let [rows [["pump" "10.analog-input.2" ""] ["fan" "" "3.binary-value.1"]]]
    (is (= rows (hf/read-tsv (hf/write-tsv rows))))))

(deftest formula-language
  (let [f (sf/build-fn "A = 2\n// a comment\na * 3 + sin(0)\nsum(a 3) * max(1 2)")]
    (is (== 10 (get-in (f {}) [:output :main])))
    (is (nil? (get-in ((sf/build-fn "1 / 0") {}) [:output :main])))
    (is (== 2 (get-in ((sf/build-fn "if(within(5 1 10) avg(1 3) 9)") {}) [:output :main])))))

(deftest grid-objects-and-conduits
  (let [[g id] (obj/add-object {} {:symbol "pump"} [2 3])
        g (obj/rotate g id 270)]
    (is (= 270 (:rot (c/get g id))))
    (is (nil? (:rot (c/get (obj/rotate g id 90) id))) "rotation back at 0 is removed")
    (let [g (obj/inverse-signal g id)]
      (is (:inv-sig (get-in g (bac/conf-path id))))
      (is (nil? (get-in (obj/inverse-signal g id) (bac/conf-path id)))))
    (is (nil? (c/get (c/remove g id) id))))
  (is (= [[0 0] [0 1] [0 2]] (cnd/conduit-area [0 0] [0 2])))
  (is (== 5 (cnd/conduit-length [0 0] [3 4]))))

(deftest bacnet-refs
  (let [ref {:device-id "10" :object-type "binary-input" :object-instance "2"}]
    (is (= ref (bac/read-short-id (bac/short-id ref)))))
  (is (= {:present-value 100 :percent 100 :active true :binary true}
         (bac/process-value {:binary true} {:present-value 1})))
  (is (= 70 (:present-value (bac/process-value {:inv-sig true} {:present-value 30})))))

(deftest users-and-passwords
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
    (is (= {:roles #{:viewer} :email "eve@acme"} (org/is-member? id "eve@acme")))
    (is (nil? (org/is-member? id "nobody@acme")))
    (is (some #{id} (org/get-orgs-for-member "boss@acme")))
    (org/delete-org! id)
    (is (nil? (org/get-org id)))))

(deftest symbol-store-and-svg
  (is (:is-default? (sy/symbol-info "o-test" "default-pump")))
  (let [id (sy/add-symbol! "o-test" {:symbol-name "X"}
                           "<svg><script>x()</script><rect onload=\"x()\" width=\"2\"/><image href=\"data:x\"/></svg>")
        stored (slurp (sy/svg-filename "o-test" id))]
    (is (= "X" (:symbol-name (sy/symbol-info "o-test" id))))
    (is (re-find #"<rect width='2'" stored))
    (is (not (re-find #"script|onload|data:" stored)))
    (sy/delete-symbol! "o-test" id)
    (is (nil? (sy/symbol-info "o-test" id)))))

(deftest relations-digraph
  (let [[a b x] [{:id :a} {:id :b} {:id :x}]
        g (rel/rels->digraph [(rel/make-relation :a :x) (rel/make-relation :x :b)])
        g2 (rel/replace-node g x {:id :y})]
    (is (= #{x} (set (rel/successors g a))))
    (is (= #{{:id :y}} (set (rel/successors g2 a))))
    (is (= #{b} (set (rel/successors g2 {:id :y}))))
    (is (not (contains? (set (rel/nodes g2)) x)))))

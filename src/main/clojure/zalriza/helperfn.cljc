;; Small helpers shared by the grid library, the formula language (zalriza.math.string-fn) and the
;; server: map editing, random ids, arithmetic and trigonometry, number parsing and TSV tables.
(ns zalriza.helperfn
  (:refer-clojure :exclude [abs parse-double])
  (:require [clojure.string :as cs]))

;; A key missing along the path returns `m` unchanged.
(defn dissoc-in
  "Dissociate the entry at the path ks. Maps left empty along the path
  are removed too."
  [m [k & ks]]
  (if ks
    (if-let [next-map (get m k)]
      (let [new-map (dissoc-in next-map ks)]
        (if (seq new-map)
          (assoc m k new-map)
          (dissoc m k)))
      m)
    (dissoc m k)))

(defn remove-nils
  "Remove the keys whose value is nil."
  [m]
  (into {} (remove (comp nil? val) m)))

(defn r-id
  "Return a new random ID string."
  []
  (str #?(:clj (java.util.UUID/randomUUID)
          :cljs (random-uuid))))

;; On the JVM this returns a long, because the input is first converted to a double.
(defn round [x] #?(:clj (Math/round (double x)) :cljs (js/Math.round x)))

(defn floor [x] #?(:clj (long (Math/floor (double x))) :cljs (js/Math.floor x)))

(defn abs [x] (if (neg? x) (- x) x))

(defn pow [b p] #?(:clj (Math/pow b p) :cljs (js/Math.pow b p)))

(defn hypotenuse [a b] #?(:clj (Math/sqrt (+ (* a a) (* b b))) :cljs (js/Math.sqrt (+ (* a a) (* b b)))))

(defn sin [x] #?(:clj (Math/sin x) :cljs (js/Math.sin x)))

(defn cos [x] #?(:clj (Math/cos x) :cljs (js/Math.cos x)))

(defn degrees-sin [deg] (sin (* deg (/ Math/PI 180))))

(defn degrees-cos [deg] (cos (* deg (/ Math/PI 180))))

(defn sum [& args] (apply + args))

;; With no arguments, (/ 0 0) throws on the JVM.
(defn avg [& args] (/ (apply sum args) (count args)))

(defn safe-divide
  "Divide a by b. Division by zero gives nil instead of throwing."
  [a b]
  ;; `zero?` also catches 0.0, so (safe-divide 1 0.0) gives nil instead of Infinity.
  (when-not (zero? b)
    (/ a b)))

(defn within
  "True if value is between low and high, inclusively."
  [value low high]
  (<= low value high))

;; On the JVM, bad input throws NumberFormatException; in JavaScript, parseInt gives NaN.
(defn parse-integer [s] #?(:clj (Long/parseLong s) :cljs (js/parseInt s 10)))

(defn parse-double [s] #?(:clj (Double/parseDouble s) :cljs (js/parseFloat s)))

(defn read-tsv
  "Read a TSV (tab separated values) string into rows of cells."
  [s]
  (for [line (cs/split-lines s)]
    ;; The -1 limit keeps trailing empty cells: "pump\tx\t" gives `["pump" "x" ""]`. Without it,
    ;; the round trip with `write-tsv` would lose them.
    (cs/split line #"\t" -1)))

(defn write-tsv
  "Write rows of cells as a TSV (tab separated values) string."
  [rows]
  (cs/join "\n" (map #(cs/join "\t" %) rows)))

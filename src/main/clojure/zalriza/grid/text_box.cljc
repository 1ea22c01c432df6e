;; Registers text-box components (:txt) with the grid component and BACnet multimethods, and works
;; out which BACnet properties a box needs by scanning its :txt string for @bac. references.
(ns zalriza.grid.text-box
  (:require [zalriza.grid.components :as c]
            [zalriza.grid.bacnet :as b]
            [zalriza.helperfn :as hf]
            [clojure.string :as s]))

;; A text box counts as existing for any id.
(defmethod c/exists? (c/comp-key :txt)
  [grid id]
  true)

(defn add-text-box
  "Add a text box to the grid. Return [grid new-id]."
  [grid props coord]
  (c/add grid :txt props coord))

(defn needed-properties
  "Find out which properties are needed. We check the properties
  required in object texts (such as @object-name).
  
  :present-value and :status-flags are always included."
  [grid id]
  (let [props (c/get grid id)
        props-text (if-let [txt (:txt props)]
                     (re-seq #"@bac\.[a-zA-Z0-9._-]*" txt)
                     nil)
        ;; "@bac.prop-name.rest" -> :prop-name
        find-props #(some-> (s/replace % #"@bac\." "")
                            (s/split #"\.")
                            first
                            keyword)]
    ;; conj prepends onto the seq, and distinct drops repeats. So "@bac.present-value" still yields
    ;; :present-value once, and a box without :txt yields just (:status-flags :present-value).
    (distinct (conj (map find-props props-text)
                    :present-value
                    :status-flags))))

(defmethod b/needed-props (c/comp-key :txt)
  [grid id]
  (needed-properties grid id))

;; Gives grid components of the :obj kind their behaviour through the multimethods in the
;; components and bacnet namespaces: existence, rotation, mirroring and which BACnet properties
;; they need. Rotation lives in the component's :rot property, is kept between 0 and 359, and is
;; removed when it comes back to 0. Mirroring about any axis other than :y is done as a mirror
;; about :y between a temporary +90° and -90° rotation. Toggling the inverse signal edits the
;; BACnet config map and removes it once it is empty.
(ns zalriza.grid.objects
  (:require [zalriza.grid.components :as c]
            [zalriza.helperfn :as hf]
            [zalriza.grid.bacnet :as b]
            [clojure.string :as s]))

;; Every :obj id reports as existing, whatever the grid holds.
(defmethod c/exists? (c/comp-key :obj)
  [grid id]
  true)

(defn reduce-deg
  "Convert degrees to be below 360 degrees and always positive."
  [deg]
  ;; rem keeps the sign of deg, so -90 stays -90 and becomes 270 below; 450 becomes 90.
  (let [deg (rem deg 360)]
    (if (neg? deg)
      (+ deg 360)
      deg)))

(defn rotate
  "Rotate a component by 90, 180 or 270 degrees."
  [grid id deg]
  (let [props   (c/get grid id)
        rot     (or (:rot props) 0)
        new-deg (reduce-deg (+ rot deg))]
    ;; If the rotation is now 0, remove the keyword, otherwise set it to
    ;; the new rotation.
    (c/set grid id (if (= new-deg 0)
                     (dissoc props :rot)
                     (assoc props :rot new-deg)))))

(defn mirror
  [grid id axis]
  (if (not (= axis :y))
    ;; Just rotate it 90° and then mirror it in the y axis afterwards.
    (-> grid
        (rotate id 90)
        (mirror id :y)
        (rotate id -90))
    (let [props (c/get grid id)
          rot (or (:rot props) 0)
          new-deg (reduce-deg (- 180 rot))]
      (c/set
        grid id
        (if (= new-deg 0)
          (dissoc props :rot) ;; If the rotation is now 0, remove the keyword
          (assoc props :rot new-deg)))))) ;; set it to the new rotation

(defmethod c/rotate (c/comp-key :obj)
  [grid id deg] (rotate grid id deg))
(defmethod c/mirror (c/comp-key :obj)
  [grid id axis] (mirror grid id axis))

(defn add-object
  "Add an object to the grid. Return [grid new-id]."
  [grid props coord]
  {:pre [(:symbol props)]}
  (c/add grid :obj props coord))

(defn inverse-signal
  "Toggle the inverse signal marker."
  [grid id]
  (let [path (b/conf-path id)
        conf (get-in grid path)
        new-conf (if (:inv-sig conf)
                   (dissoc conf :inv-sig)
                   (assoc conf :inv-sig true))]
    ;; Removing the only key leaves an empty map, so the whole config entry is removed.
    (if (empty? new-conf)
      (hf/dissoc-in grid path)
      (assoc-in grid path new-conf))))

(defn needed-properties
  "Find out which properties are needed. We check the properties
  required in object texts (such as @object-name).
  
  :present-value and :status-flags are always included."
  [grid id]
  (let [object (c/get grid id)
        props-text (if-let [txt (:txt object)]
                     ;; For example, "@bac.object-name.x" matches, and find-props reduces it to
                     ;; :object-name.
                     (re-seq #"@bac\.[a-zA-Z0-9._-]*" txt)
                     nil)
        find-props (fn find-props
                     [prop]
                     (some-> prop
                             (s/replace #"@bac\." "") ; remove @bac.
                             (s/split #"\.") ; split . and take only prop name
                             (first)
                             (keyword)))]
    ;; conj puts the two default keys at the front of the seq, and distinct drops them again if the
    ;; text also names them.
    (distinct (conj (map find-props props-text)
                    :present-value
                    :status-flags))))

(defmethod b/needed-props (c/comp-key :obj) [grid id]
           (needed-properties grid id))

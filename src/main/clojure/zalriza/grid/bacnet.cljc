;; Stores and reads each grid component's BACnet data under its :bacnet path: a ref made of device
;; id, object type and object instance, and a :conf map. get-process-map combines the conf with a
;; binary flag taken from the ref's object type. process-value then uses that map to scale a raw
;; reading into present value, percent and active state. Refs also convert to and from dotted short
;; ids.
(ns zalriza.grid.bacnet
  (:require [zalriza.grid.components :as c]
            [zalriza.helperfn :as hf]
            [vigilia-objects.bacnet :as bac]
            [clojure.string :as cs]))

(defn bacnet-path 
  [comp-id & ks]
  (apply c/path (concat [comp-id :bacnet] ks)))

(defn clear-bacnet 
  [grid comp-id]
  (hf/dissoc-in grid (bacnet-path comp-id)))

(defn ref-path
  "Return the BAcnet ref path for this component"
  [comp-id]
  (bacnet-path comp-id :ref))

(defn bacnet-ref 
  [grid id]
  (let [data (get-in grid (ref-path id))]
    ;; An empty ref map reads as nil, so callers can test the result directly.
    (if (empty? data) nil data)))

(defn clean-ref
  "Select only the expected keys for BACnet."
  [bacnet-ref]
  (select-keys bacnet-ref [:device-id :object-type :object-instance]))

(defn set-ref
  [grid comp-id bacnet-ref]
  ;; Any keys other than the three ref keys are dropped before storing.
  (assoc-in grid (ref-path comp-id) (clean-ref bacnet-ref)))

(defn clear-ref
  [grid comp-id]
  (hf/dissoc-in grid (ref-path comp-id)))

(defn find-all-refs
  "Return a map of all the IDs with their BACnet ref"
  [grid]
  (into {}
        ;; Only nil refs are skipped here; unlike bacnet-ref, an empty ref map is still included.
        (for [id (c/all-ids grid)
              :let [b-ref (get-in grid (ref-path id))]
              :when b-ref]
          [id b-ref])))

(defn conf-path
  [comp-id]
  (bacnet-path comp-id :conf))

(defn get-process-map
  "Return the map used to process the value. Nil if BACnet ref doesn't
  exist."
  [grid comp-id current-value]
  (if-let [ref (get-in grid (ref-path comp-id))]
    (let [binary? (bac/is-binary? (:object-type ref))]
      ;; If the component has no conf, the result holds only :binary.
      (assoc (get-in grid (conf-path comp-id)) :binary binary?))
    nil))

(defn process-value
  "Update the value-map fields according to the process-map
  configurations. If the error field is true, automatically add the
  fault status-flags. 
  Updated or added fields :
  :present-value - number
  :percent - number
  :active - binary"
  [process-map value-map]
  ;; An error skips all scaling and leaves the other fields untouched.
  (if (:error value-map)
    (assoc value-map :status-flags {:fault true})
    (let [{:keys [max-val min-val inv-sig binary]
           :or {max-val 100 min-val 0}}
          process-map 
          within? #(<= min-val % max-val)
          active? #(and (within? %) (> % min-val))
          new-present-value
          (if-let [pv (:present-value value-map)]
            ;; For binary objects, any non-zero reading becomes 100, so it reads as full scale with
            ;; the default range.
            (let [binary-adjusted-pv (if binary (if (= 0 pv) 0 100) pv)]
              ;; Inversion mirrors the value within the span: with min 0 and max 100, 30 becomes
              ;; 70.
              (if inv-sig (- (+ max-val min-val) binary-adjusted-pv) binary-adjusted-pv))
            nil)
          divide (/ 10.0 (- max-val min-val))
          ;; Without a present value, percent and active stay nil.
          percent (when new-present-value
                    (* 10 (hf/round (* divide (+ (- min-val) new-present-value)))))]
      (assoc value-map
             :binary binary
             :present-value new-present-value
             :percent percent
             :active (some-> new-present-value active?)))))

(defn expand-props
  "Return the property keywords from the text.
  {:prop-text \"@bac.status-flags.in-alarm\"
   :prop-path [:status-flags :in-alarm]}"
  [text-a]
  ;; text-a is dereferenced; nil text yields nil.
  (if-let [text @text-a]
    (for [match (re-seq #"@bac\.([a-zA-Z0-9._-]*)" text)
          :let [[text path] match]]
      {:prop-text text
       :prop-path (map keyword (cs/split path #"\."))})
    nil))

(defmulti needed-props
  "Return the needed BACnet properties for the given object."
  (fn [grid id] (c/dispatch id)))

(defn can-bacnet? 
  "Return true if the given ID can have a BACnet ref."
  [id]
  ;; Returns nil rather than false when no needed-props method exists for the dispatch value.
  (if (get-method needed-props (c/dispatch id)) true nil))

(defn short-id
  [bacnet-ref]
  (let [{:keys [device-id 
                object-type
                object-instance]} bacnet-ref]
    ;; For example, device 10, type analog-input and instance 2 give "10.analog-input.2".
    (cs/join "." [device-id 
                  object-type
                  object-instance])))

(defn read-short-id
  [short-id]
  (if (seq short-id)
    (let [[d-id o-type o-inst]
          ;; All parts stay strings, and parts beyond the third are ignored.
          (take 3 (cs/split short-id #"\."))]
      {:device-id d-id
       :object-type o-type
       :object-instance o-inst})
    nil))

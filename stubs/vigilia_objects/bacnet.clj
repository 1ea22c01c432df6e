;; Stand-in for vigilia-objects.bacnet (not served by any registry here): is-binary? only.
(ns vigilia-objects.bacnet)

(def binary-object-types
  "BACnet binary object types, by name and by number."
  #{"binary-input" "binary-output" "binary-value" 3 4 5})

(defn is-binary?
  "True if the object type (keyword, name, number or number string) is a binary one."
  [object-type]
  (let [t (if (keyword? object-type) (name object-type) object-type)]
    (boolean (or (binary-object-types t)
                 (and (string? t) (re-matches #"\d+" t)
                      (binary-object-types (Integer/parseInt t)))))))

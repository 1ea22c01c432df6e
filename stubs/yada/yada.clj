;; Stand-in for yada.yada (not served by any registry here): resource and yada, as handed on
;; from the yada.resource stand-in.
(ns yada.yada
  (:require [yada.resource :as r]))

(def resource r/resource)

(defn yada
  "A Ring handler for the resource (or resource map)."
  [res]
  (if (instance? yada.resource.Resource res) res (r/resource res)))

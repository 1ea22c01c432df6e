;; Stand-in for yada.swagger (not served by any registry here): swaggered serves /swagger.json,
;; a Swagger 2.0 description built from the route tree and the info map, beside those routes.
(ns yada.swagger
  (:require [bidi.bidi :as bidi]
            [yada.resource :as r]))

(defn- path-string [pattern]
  (cond (string? pattern) pattern
        (keyword? pattern) (str "{" (name pattern) "}")
        (and (vector? pattern) (instance? java.util.regex.Pattern (first pattern)))
        (path-string (second pattern))
        (sequential? pattern) (apply str (map path-string pattern))
        :else ""))

(defn- operation [method]
  (let [params (:parameters method)]
    (cond-> (select-keys method [:summary :description])
      (:swagger/tags method) (assoc :tags (:swagger/tags method))
      true (assoc :parameters
                  ;; Every path parameter is typed as a string and any body as a bare object,
                  ;; unlike yada, which derives both from the declared schemas.
                  (concat (for [k (keys (:path params))]
                            {:name (name k) :in "path" :required true :type "string"})
                          (when (:body params)
                            [{:name "body" :in "body" :required true
                              :schema {:type "object"}}]))))))

(defn swagger-spec [routes info]
  (assoc info
         :swagger "2.0"
         :paths (into (sorted-map)
                      (for [{:keys [handler path]} (bidi/route-seq routes)
                            :when (instance? yada.resource.Resource handler)]
                        [(path-string path)
                         (into {} (for [[k m] (:methods handler)] [k (operation m)]))]))))

(defn swaggered
  "The routes, with /swagger.json describing them."
  [routes info]
  (let [spec (swagger-spec routes info)]
    [["/swagger.json" (r/resource {:produces [{:media-type #{"application/json"}}]
                                   :access-control {:allow-origin "*"}
                                   :methods {:get {:response (fn [_] spec)}}})]
     routes]))

;; Stand-in for yada.resource (not served by any registry here). A resource map becomes a record
;; that bidi routes to (bidi.ring's Ring protocol) and that Ring can call. Each request gets a ctx
;; with :request, :parameters {:path, :body} (the body read from JSON or EDN and checked against
;; the method's :body schema: 400 if it does not match), :response; the handler's result is
;; rendered as JSON or EDN after :produces and the Accept header.
(ns yada.resource
  (:require [bidi.bidi :as bidi]
            [bidi.ring :as br]
            [schema.core :as s]
            [cheshire.core :as json]
            [clojure.edn :as edn]
            [clojure.string :as str]))

(defrecord Response [])

(defn- media-types
  "The media types of a :produces declaration, JSON first."
  [decl]
  (->> (if (sequential? decl) decl [decl])
       (mapcat #(let [t (if (map? %) (:media-type %) %)] (if (string? t) [t] t)))
       (sort-by #(not= "application/json" %))))

(defn- accepts? [accept-entry media-type]
  (let [[t sub] (str/split accept-entry #"/")]
    (or (= accept-entry media-type)
        (= t "*")
        (and (= sub "*") (str/starts-with? media-type (str t "/"))))))

(defn- negotiate
  "The first produced type that the Accept header takes, nil when none."
  [produced accept]
  (if (str/blank? accept)
    (first produced)
    ;; Parameters after a semicolon, q included, are dropped, and entries are tried in header
    ;; order, unlike yada, which ranks the acceptable types by their q values.
    (first (for [entry (map #(str/trim (first (str/split % #";"))) (str/split accept #","))
                 t produced
                 :when (accepts? entry t)]
             t))))

(defn- render [media-type data]
  (cond (= media-type "application/json") (json/generate-string data)
        (= media-type "application/edn") (pr-str data)
        :else data))

(defn- read-body
  "The request body read after its Content-Type, nil when there is none."
  [req]
  (let [text (some-> (:body req) slurp)
        content-type (str (get-in req [:headers "content-type"]))]
    (when-not (str/blank? text)
      (if (str/includes? content-type "json")
        (json/parse-string text true)
        (edn/read-string text)))))

(defn- error [status message]
  {:status status :headers {"content-type" "text/plain"} :body message})

(defn handle
  "Answer the Ring request with the resource."
  [res req]
  (let [method-name (:request-method req)
        method (get-in res [:methods method-name])
        produced (media-types (:produces res))
        media-type (negotiate produced (get-in req [:headers "accept"]))
        cors (when-let [origin (get-in res [:access-control :allow-origin])]
               {"access-control-allow-origin" origin})
        answer (fn [resp] (update resp :headers merge cors))]
    (answer
     (cond
       ;; Any method not in :methods gets 405, OPTIONS and HEAD included, unlike yada, which
       ;; answers OPTIONS and HEAD itself.
       (nil? method) (assoc (error 405 "Method Not Allowed")
                            :headers {"allow" (str/join ", " (map #(str/upper-case (name %))
                                                                  (keys (:methods res))))})
       (and (seq produced) (nil? media-type)) (error 406 "Not Acceptable")
       :else
       (let [body-schema (get-in method [:parameters :body])
             body (try (when body-schema (read-body req))
                       (catch Exception e ::unreadable))
             problem (cond (= body ::unreadable) "Malformed body"
                           (some? body) (s/check body-schema body))]
         (if problem
           (error 400 (pr-str problem))
           (let [ctx {:request req
                      :method method-name
                      :parameters {:path (:route-params req) :body body}
                      :response (->Response)}
                 result ((:response method) ctx)]
             (cond
               (instance? Response result) (into {} result)
               (nil? result) (if (#{:get :head} method-name)
                               (error 404 "Not Found")
                               {:status 204 :headers {}})
               :else {:status 200
                      :headers {"content-type" (str media-type
                                                    (when (#{"application/json" "application/edn"} media-type)
                                                      ";charset=UTF-8"))}
                      :body (render media-type result)}))))))))

(defrecord Resource []
  bidi/Matched
  (resolve-handler [this m] (bidi/succeed this m))
  (unresolve-handler [this m] (when (= this (:handler m)) ""))
  br/Ring
  (request [this req _] (handle this req))
  clojure.lang.IFn
  (invoke [this req] (handle this req))
  (applyTo [this args] (handle this (first args))))

;; The map becomes the record unchecked, unlike yada, which coerces the resource model against its
;; schema and throws when it is invalid.
(defn resource [m] (map->Resource m))

;; The program: reads the command line, then serves the API under /api (zalriza.api.api) and the
;; symbol files of zalriza.web.symbols under /symbols/:org-id/:symbol-id on the given port.
(ns zalriza.server
  (:require [aleph.http :refer [start-server]]
            [bidi.ring :refer [make-handler]]
            [clojure.string :as string]
            [clojure.tools.cli :refer [parse-opts]]
            [zalriza.api.api :as api]
            [zalriza.middleware :refer [wrap-middleware]]
            [zalriza.web.symbols :as ws])
  (:gen-class))

;; It is read when `start-webserver` builds the routes, so only its value at that moment matters.
(def ^:dynamic *base-path*
  "The path the server is reached under, as its Swagger description gives it."
  "")

(defn start-webserver [port]
  ;; Parameters are parsed before the bidi routes dispatch, for both the API and the symbol routes.
  (start-server (wrap-middleware
                 (make-handler ["" [(api/make-api-routes *base-path* "/api")
                                    [["/symbols/" :org-id "/" :symbol-id] ws/symbols-resource]]]))
                {:port port}))

;; The port is parsed with `Integer/parseInt`, and only 1–65535 passes. A port that is not a number
;; is reported in the errors instead.
(def cli-options
  [["-p" "--port PORT" "Port number"
    :default 3000
    :parse-fn #(Integer/parseInt %)
    :validate [#(< 0 % 0x10000) "Must be a number between 0 and 65536"]]
   ["-b" "--base-path PATH" "Base path"
    :default ""]
   ["-h" "--help"]])

(defn error-msg [errors]
  (str "The following errors occurred while parsing your command:\n\n"
       (string/join \newline errors)))

(defn validate-args
  "Validate command line arguments. Either return a map indicating the program
  should exit (with a error message, and optional ok status), or a map
  indicating the action the program should take and the options provided."
  [args]
  (let [{:keys [options errors summary]} (parse-opts args cli-options)]
    (cond
      ;; Help is checked before errors, so "-h" together with a bad port still prints the summary
      ;; and exits with 0.
      (:help options) {:exit-message summary :ok? true}
      errors {:exit-message (error-msg errors)}
      :else {:options options})))

(defn exit [status msg]
  (println msg)
  ;; Ends the JVM after the message is printed.
  (System/exit status))

(defn -main [& args]
  (let [{:keys [options exit-message ok?]} (validate-args args)]
    (if exit-message
      (exit (if ok? 0 1) exit-message)
      ;; The binding covers `start-webserver`, which is where the routes take the base path from
      ;; the command line.
      (binding [*base-path* (:base-path options)]
        (start-webserver (:port options))
        (println "Zalriza serving on port" (:port options))))))

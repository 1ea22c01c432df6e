;; Serves stored SVG symbol images over HTTP GET: the org-id and symbol-id path parameters are
;; mapped to a file path, and that file is streamed back when it exists.
(ns zalriza.web.symbols
  (:require [yada.yada :as yada :refer [yada resource]]
            [yada.resources.file-resource :refer [respond-with-file]]
            [zalriza.db.symbols.symbols :as sy]
            [clojure.java.io :as io]))

(def symbols-resource
  (resource {:produces "image/svg+xml"
             :methods {:get
                       {:response (fn [ctx]
                                    (let [{:keys [org-id symbol-id]}
                                          (get-in ctx [:parameters :path])
                                          filename (sy/svg-filename org-id symbol-id)
                                          file ^java.io.File (io/file filename)]
                                      ;; A missing file makes the handler return nil instead of a
                                      ;; file body.
                                      (when (.exists file)
                                        (respond-with-file ctx file nil))))}}}))

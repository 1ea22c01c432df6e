;; The Ring middleware around every handler: query and form parameters are parsed into :params
;; (the proxies of zalriza.api.vigilia and zalriza.api.wacnet parse them again for the upstream).
(ns zalriza.middleware
  (:require [ring.middleware.params :refer [wrap-params]]))

(defn wrap-middleware [handler]
  (wrap-params handler))

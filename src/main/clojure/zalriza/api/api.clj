;; Builds the HTTP API's route table as bidi data. A nested vector sends paths under /orgs and
;; /modes to handlers from the org, project, grid, grid-event, symbol and mode namespaces. Segments
;; such as :org-id, :project-id, :grid-id, :theme-id and :symbol-id are captured as route params
;; for those handlers. make-api-routes mounts this tree under a caller-chosen path and wraps it
;; with swaggered, so the Swagger description's basePath matches where the API is served.
(ns zalriza.api.api
  (:require [aleph.http :refer [start-server]]
            [bidi.ring :refer [make-handler]]
            [yada.yada :refer [yada] :as yada]
            [yada.swagger :as swagger :refer [swaggered]]
            [yada.body :as yb]
            [cognitect.transit :as transit]
            [zalriza.api.grids :as g]
            [zalriza.api.orgs :as a-o]
            [zalriza.api.projects :as a-p]
            [zalriza.api.grids :as a-g]
            [zalriza.api.grid-events :as a-ge]
            [zalriza.api.symbols :as a-s]
            [zalriza.api.vigilia :as a-v]
            [zalriza.api.wacnet :as a-w]
            [bidi.vhosts :as vh]
            [bidi.bidi :as bidi]
            [byte-streams :as b]))

;; Each pair is [pattern target], and a vector pattern like ["/" :grid-id] binds that segment as a
;; param. bidi tries alternatives in order, so "/events" must stay ahead of ["/" :grid-id];
;; otherwise "/grids/events" would be read as a grid with id "events". The bare "/orgs" path maps
;; to the :nil keyword rather than a handler.
(def basic-org-routes
  ["" [
       ["/orgs" [
                 ["" :nil]
                 [["/" :org-id] [
                                 ["" a-o/org-info]
                                 ["/projects" [
                                               ["" a-p/projects]
                                               [["/" :project-id] [
                                                                   ["" a-p/project-info]
                                                                   ["/grids" [
                                                                              ["" a-g/grid-list]
                                                                              ["/events" a-ge/grid-events-handler]
                                                                              [["/" :grid-id] a-g/grid]
                                                                              ]]]]]]
                                 ["/themes" [
                                             ["" a-s/themes]
                                             [["/" :theme-id] [
                                                               ["" a-s/theme-info]
                                                               ["/symbols" [
                                                                            ["" a-s/symbols-info]
                                                                            [["/" :symbol-id] [
                                                                                               ["" a-s/symbol-info]
                                                                                               ["/file.svg" a-s/symbol-file]
                                                                                               ]]]]]]]]]]]]
       ["/modes" [
                  ["/vigilia" [a-v/vigilia-api-routes]]
                  ["/wacnet" [a-w/wacnet-api-routes]]
                  ]]
       ]])

;; Mounts the org routes under api-path, wrapped with the swagger description.
(defn make-api-routes
  ;; With no base path, basePath is just api-path.
  ([api-path] (make-api-routes "" api-path))
  ;; base-path only goes into the Swagger basePath, not the returned pattern. For example,
  ;; base-path "/app" and api-path "/api" give basePath "/app/api", but the pair still matches on
  ;; "/api".
  ([base-path api-path]
   [api-path
    ;; Returns one bidi pair, [api-path swaggered-tree], meant to be nested inside a larger route
    ;; structure.
    (swaggered basic-org-routes
               {:info {:title "Zalriza API"
                       :version "1.0"
                       :description "API to retrieve and edit HVAC diagrams"
                       :contact {:name "Example Vendor"
                                 :email "contact@vendor.example"
                                 :url "https://vendor.example"}}
                :tags [{:name "grid"
                        :description "representation of HVAC systems"}
                       {:name "project"
                        :description "Project configurations"}
                       {:name "symbols"
                        :description "visual representation of grid objects"}
                       ]
                :basePath (str base-path api-path)
                })]))

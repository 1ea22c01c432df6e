;; Serves HTTP endpoints, built with yada, for the grids inside an organization's project, and
;; hands storage to the zalriza.db.grids namespace. grid-list covers the collection: GET lists the
;; grids and POST creates one. grid covers a single grid with GET, PUT and DELETE. Each handler
;; reads org-id, project-id and, where needed, grid-id from the path parameters in ctx. Create,
;; update and delete also pass along the caller's X-Client-ID header, and responses that describe a
;; grid get an :href built from u/make-link plus "/" and the grid id.
(ns zalriza.api.grids
  (:require [yada.resource :refer [resource]]
            [zalriza.db.grids :as g]
            [zalriza.db.projects :as p]
            [zalriza.api.util :as u]
            [schema.core :as s]
            [yada.yada :as yada]
            [clojure.edn :as edn]))

(defn get-client-id
  "Extract the X-Client-ID header from Yada context."
  [ctx]
  ;; The key is lowercase because Ring lowercases request header names, and the result is nil when
  ;; the header is absent.
  (get-in ctx [:request :headers "x-client-id"]))

(defn get-grids [org-id project-id]
  ;; For each grid id of the project, fetches its metadata and keeps only :title and :grid-id; the
  ;; result is a lazy seq, so the grid-meta calls run when it is consumed.
  (let [ids (g/project-grids org-id project-id)]
    (for [id ids]
      (select-keys (g/grid-meta org-id project-id id) [:title :grid-id]))))

;; Title, description and font are checked only when present, and the s/Any entry lets every other
;; key through unchecked.
(s/defschema Grid {(s/optional-key :title) s/Str
                   (s/optional-key :description) s/Str
                   (s/optional-key :font) u/FontConfigs
                   s/Any s/Any})

(def grid-list
  (resource
   {:id :api.grid.list
    :produces [{:media-type u/produced-types
                :charset "UTF-8"}]
    :consumes [{:media-type u/consumed-types
                :charset "UTF-8"}]
    :access-control {:allow-origin "*"}
    :methods
    {:get
     {:summary "Grids list"
      :parameters {:path {:project-id String
                        :org-id String}}
      :description "Info about this project"
      :swagger/tags ["grid"]
      :response
      (fn [ctx]
        (let [{:keys [org-id project-id]} (get-in ctx [:parameters :path])
              grids (get-grids org-id project-id)]
          ;; Each list entry gains :href, the request link from u/make-link, a slash and the grid
          ;; id.
          (for [g-map grids]
            (let [id (:grid-id g-map)]
              (assoc g-map :href (str (u/make-link ctx) "/" id))))))}
     :post
     {:summary "Create a grid"
      :description "Create a grid and return its info."
      :swagger/tags ["grid"]
      :parameters {:path {:project-id String
                          :org-id String}
                   :body Grid}
      :response (fn [ctx]
                  (let [body (get-in ctx [:parameters :body])
                        {:keys [org-id project-id]} (get-in ctx [:parameters :path])
                        client-id (get-client-id ctx)]
                    ;; Without a project-id the handler creates nothing and returns nil.
                    (when project-id
                      ;; A missing body becomes an empty map, so add-grid! always receives a map.
                      (let [f (or body {})
                            grid-id (g/add-grid! org-id project-id f client-id)]
                        (assoc (g/grid-meta org-id project-id grid-id) :href (str (u/make-link ctx) "/" grid-id))))))}}}))

(def grid
  (resource
   {:id :api.grid
    :produces [{:media-type u/produced-types
                :charset "UTF-8"}]
    :consumes [{:media-type u/consumed-types
                :charset "UTF-8"}]
    :access-control {:allow-origin "*"}
    :methods
    {:get
     {:summary "Grid file and its metadata"
      :parameters {:path {:project-id String
                         :org-id String
                         :grid-id String}}
      :description "Info about this project"
      :swagger/tags ["grid"]
      :response
      (fn [ctx]
        (let [{:keys [org-id project-id grid-id]} (get-in ctx [:parameters :path])]
          (g/get-grid org-id project-id grid-id)))}

     :delete
     {:summary "Delete grid"
      :parameters {:path {:project-id String
                          :org-id String
                          :grid-id String}}
      :swagger/tags ["grid"]
      :response (fn [ctx]
                  (let [{:keys [org-id project-id grid-id]} (get-in ctx [:parameters :path])
                        client-id (get-client-id ctx)]
                    ;; The delete result is discarded, and the handler always answers with a nil
                    ;; body.
                    (g/delete-grid! org-id project-id grid-id client-id)
                    nil))}
     :put
     {:summary "Update a grid"
      :parameters {:path {:project-id String
                          :org-id String
                          :grid-id String}
                   :body Grid}
      :swagger/tags ["grid"]
      :response
      (fn [ctx]
        (let [{:keys [org-id project-id grid-id]} (get-in ctx [:parameters :path])
              body (get-in ctx [:parameters :body])
              client-id (get-client-id ctx)]
          ;; With no body nothing is written and nil is returned; otherwise the grid is read back
          ;; after the update, so the response shows what was stored.
          (when body
            (g/update-grid-file! org-id project-id grid-id body client-id)
            (g/get-grid org-id project-id grid-id))))}}}))

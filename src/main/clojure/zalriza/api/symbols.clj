;; Defines the yada HTTP resources for an organisation's symbol themes. They cover the theme list
;; and theme creation, reading, renaming and deleting one theme, a theme's symbol list and adding a
;; symbol, reading and deleting one symbol, and the SVG file of a symbol. Each handler takes its
;; ids from the path parameters in ctx, calls the th and sy database functions, and adds :href
;; links made from u/make-link for the current ctx plus a suffix. These links lead from one
;; resource to the next: a theme id under the list, "/symbols" under a theme, and a symbol key
;; followed by "/file.svg" for the file. Every resource here sets allow-origin "*".
(ns zalriza.api.symbols
  (:require [yada.resource :refer [resource]]
            [schema.core :as s]
            [yada.yada :as yada]
            [zalriza.db.symbols.symbols :as sy]
            [zalriza.db.symbols.themes :as th]
            [zalriza.api.util :as u]
            [clojure.java.io :as io]
            [aleph.http :as http]
            [byte-streams :as bs]))

;;====================================================================
;;User themes
;;====================================================================

(defn get-theme-list 
  [org-id]
  ;; Loads each theme in full by id and keeps only :id and :theme-name. The result is a lazy seq,
  ;; so the database reads run only when the response is realised.
  (let [coll-ids (th/org-themes org-id)]
    (for [id coll-ids]
      (select-keys (th/get-theme org-id id) [:id :theme-name]))))

(defn add-theme-link 
  [theme-list ctx]
  ;; Builds each href by adding "/" and the theme id to the link u/make-link gives for this
  ;; request.
  (let [link-fn (fn [c-id] (str (u/make-link ctx) "/" c-id))]
		(for [coll theme-list]
		  (assoc coll :href (link-fn (:id coll))))))

(def themes
  (resource
   {:id :api.themes
	:produces [{:media-type u/produced-types
				:charset "UTF-8"}]
	:consumes [{:media-type u/consumed-types
				:charset "UTF-8"}]
	:access-control {:allow-origin "*"}
	:methods {:get {:summary "Themes list"
					:swagger/tags ["symbol"]
					:parameters {:path {:org-id String}}
					:response (fn [ctx] 
								(let [{org-id :org-id} (get-in ctx [:parameters :path])]
								  (add-theme-link (get-theme-list org-id) ctx)))}
			  :post {:summary "Create new theme"
					 :swagger/tags ["symbol"]
					 :parameters {:path {:org-id String}
								  :body {:theme-name String}}
					 :response (fn [ctx]
								 ;; The POST response is the new id, the submitted name and an href
								 ;; for the new theme.
								 (let [org-id (get-in ctx [:parameters :path :org-id])
									   body (get-in ctx [:parameters :body])]
								   ;; If either the org id or the body is missing, the handler
								   ;; returns nil and add-theme! is not called.
								   (when (and org-id body)
									 (let [new-id (th/add-theme! org-id body)]
									   {:id new-id
										:theme-name (:theme-name body)
										:href (str (u/make-link ctx) "/" new-id)}))))}}}))

;;---------------------------------------------------------------------
;;User theme
;;---------------------------------------------------------------------
(defn get-theme 
  [ctx org-id theme-id]
  (let [info (th/get-theme org-id theme-id)]
	;; Returns the stored theme map with a :symbols entry added, whose href is the current link
	;; plus "/symbols".
	(-> info
	  (assoc :symbols {:href (str (u/make-link ctx) "/symbols")}))))

(s/defschema Theme
  {:theme-name String})

(def theme-info
  (resource
   {:id :api.theme.info
	:produces [{:media-type u/produced-types
				:charset "UTF-8"}]
	:consumes [{:media-type u/consumed-types
				:charset "UTF-8"}]
	:access-control {:allow-origin "*"}
	:methods {:get {:summary "Themes list"
					:swagger/tags ["symbol"]
					:parameters {:path {:org-id String
										:theme-id String}}
					:response (fn [ctx] 
								(let [{org-id :org-id theme-id :theme-id} (get-in ctx [:parameters :path])]
								  (get-theme ctx org-id theme-id)))}
			  :put {:summary "Update theme info"
					:description "Update theme info (only name for now)."
					:swagger/tags ["symbol"]
					:parameters {:path {:org-id String
										:theme-id String}
								 :body Theme}
					:response (fn [ctx]
								(let [{org-id :org-id theme-id :theme-id} (get-in ctx [:parameters :path])
									  body (get-in ctx [:parameters :body])]
								  ;; Writes each body key on its own, with the one-key path [k].
								  ;; The Theme schema allows only :theme-name, so this is one
								  ;; write. The theme is then read again, so the response shows the
								  ;; stored result.
								  (doseq [[k v] body]
									(th/update-theme-info! org-id theme-id [k] v))
								  (get-theme ctx org-id theme-id)))}
			  :delete {:summary "Delete theme"
					   :description "Delete the theme and all its associated symbols."
					   :swagger/tags ["symbol"]
					   :parameters {:path {:org-id String
										   :theme-id String}}
					   :response (fn [ctx] 
								   (let [{org-id :org-id theme-id :theme-id} (get-in ctx [:parameters :path])]
									 ;; Returning nil leaves the response without a body once the
									 ;; theme is deleted.
									 (th/delete-theme! org-id theme-id)
									 nil))}}}))


;;---------------------------------------------------------------------
;;User theme symbols
;;---------------------------------------------------------------------
(defn get-symbols
  [ctx org-id theme-id]
  (let [info (th/get-theme org-id theme-id)]
	;; The theme's :symbols map is keyed by symbol id. Each entry becomes a map with the name, an
	;; href of link plus key, and a file href of link plus key plus "/file.svg".
	(for [[k v] (:symbols info)]
	  (-> v
      (select-keys [:id :symbol-name])
	  (assoc :href (str (u/make-link ctx) "/" k))
	  (assoc :file {:href (str (u/make-link ctx) "/" k "/file.svg")})
	  ;; :id is set last to the map key, so it matches the href even when the stored value has a
	  ;; different :id or none.
	  (assoc :id k)))))

(s/defschema Symbol
  {:symbol-name String
   :symbol-id String
   :svg-string String})

(def symbols-info
  (resource
    {:id :api.theme.symbols
	 :produces [{:media-type u/produced-types
				 :charset "UTF-8"}]
	 :consumes [{:media-type u/consumed-types
				 :charset "UTF-8"}]
	 :access-control {:allow-origin "*"}
	 :methods {:get {:summary "Symbols list"
					 :swagger/tags ["symbol"]
					 :parameters {:path {:org-id String
										 :theme-id String}}
					 :response (fn [ctx]
								 (let [{org-id :org-id theme-id :theme-id} (get-in ctx [:parameters :path])]
								   (get-symbols ctx org-id theme-id)))}
			   :post {:summary "Add symbol"
					  :description "Add a symbol under the hierachical ID given by the \"symbol-id\" field."
					  :swagger/tags ["symbol"]
					  :parameters {:path {:org-id String
										  :theme-id String}
								   :body Symbol}
					  :response (fn [ctx]
								  (let [{org-id :org-id theme-id :theme-id} (get-in ctx [:parameters :path])
									    {symbol-name :symbol-name
										 symbol-id :symbol-id
										 svg-string :svg-string} (get-in ctx [:parameters :body])]
									;; The symbol id comes from the request body, not the path.
									;; After the symbol is created, the response is the theme's
									;; whole symbol list again.
									(th/create-and-add-symbol! org-id theme-id symbol-id
															   {:symbol-name symbol-name}
															   svg-string)
									(get-symbols ctx org-id theme-id)))}}}))

;;---------------------------------------------------------------------
;;User theme symbol
;;---------------------------------------------------------------------
(defn get-symbol
  [ctx org-id theme-id symbol-id]
  (let [info (th/get-theme org-id theme-id)
		symbols (:symbols info)]
	;; When the id is not in the map, get yields nil and assoc turns it into {:id symbol-id}. The
	;; response is then a map holding only the id.
	(-> (get symbols symbol-id)
	  (assoc :id symbol-id))))

(def symbol-info
  (resource
    {:id :api.theme.symbol.info
	 :produces [{:media-type u/produced-types
				 :charset "UTF-8"}]
	 :consumes [{:media-type u/consumed-types
				 :charset "UTF-8"}]
	 :access-control {:allow-origin "*"}
	 :methods {:get {:summary "Symbol info"
					 :swagger/tags ["symbol"]
					 :parameters {:path {:org-id String
										 :theme-id String
										 :symbol-id String}}
					 :response (fn [ctx]
								 (let [{org-id :org-id theme-id :theme-id symbol-id :symbol-id} (get-in ctx [:parameters :path])]
								   (-> (get-symbol ctx org-id theme-id symbol-id)
									 ;; The file link is this symbol's own URL plus "/file.svg",
									 ;; which matches the file href that get-symbols builds.
									 (assoc :file {:href (str (u/make-link ctx) "/file.svg")}))))}
			   :delete {:summary "Delete symbol"
					  :swagger/tags ["symbol"]
					  :parameters {:path {:org-id String
										  :theme-id String
										  :symbol-id String}}
					  :response (fn [ctx]
								  (let [{org-id :org-id theme-id :theme-id symbol-id :symbol-id} (get-in ctx [:parameters :path])]
									(th/delete-symbol! org-id theme-id symbol-id)
									nil))}}}))

;;---------------------------------------------------------------------
;;User theme symbol file
;;---------------------------------------------------------------------
(defn get-symbol-file
  "Return the java.io.File associated with the symbol-id"
  [org-id theme-id symbol-id]
  ;; Reads the symbol entry from the dereferenced theme db at [theme-id :symbols symbol-id]. If the
  ;; theme or the symbol is missing, this returns nil and the GET returns no body.
  (when-let [symbol-data (get-in @(th/get-theme-db org-id) [theme-id :symbols symbol-id])]
	(let [info (sy/symbol-info org-id (:file-id symbol-data)) 
		  file-href (:file-path info)]
	  (slurp 
		;; Default symbols are read from the classpath through io/resource, and all others from a
		;; file system path. slurp reads the whole file into one string.
		(if (:is-default? info)
		  (io/resource file-href)
		  (io/as-file file-href))))))

(def symbol-file
  (resource
	{:id :api.theme.symbol.file
	 :access-control {:allow-origin "*"}
	 :consumes [{:media-type u/consumed-types
				 :charset "UTF-8"}]
	 :produces [{:media-type #{"image/svg+xml"} 
                 :charset "UTF-8"}]
	 :methods {:get {:summary "Symbol file"
					 :swagger/tags ["symbol"]
					 :parameters {:path {:org-id String
										 :theme-id String
										 :symbol-id String}}
					 :response (fn [ctx]
								 (let [{org-id :org-id theme-id :theme-id symbol-id :symbol-id} (get-in ctx [:parameters :path])]
								   ;; The SVG text from get-symbol-file is the body, served as
								   ;; image/svg+xml in UTF-8.
								   (get-symbol-file org-id theme-id symbol-id)))}}}))

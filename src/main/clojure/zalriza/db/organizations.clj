;; Keeps a registry of organizations in a single file-backed atom. The atom is a map from generated
;; "O-" ids to maps holding a name, members keyed by email, and creation and update dates.
;; get-orgs-db loads that atom on first use and caches it in organizations-db, so every other
;; function reads and swaps through it. assoc-in-org! stamps :last-update on each change it writes.
;; Per-org data lives under a separate directory that delete-org! removes along with the entry.
(ns zalriza.db.organizations
  (:require [zalriza.db.file-atom :as fa]
            [zalriza.util :as u]))

(defn org-filepath
  "Return the filepath for this organization.
  ie : (org-filepath \"acme\" \"symbols\") --> \"data/symbols"
  [org-id & args]
  (apply u/get-data-path (cons (str "orgs/" org-id) args)))

;; Holds the loaded file atom; nil until get-orgs-db first runs.
(def organizations-db (atom nil))

(defn get-orgs-db
  "Return the db containing all known organizations. Load it in memory
  if it isn't already."
  []
  ;; When nothing is cached, the file atom is created with {} as its starting value and stored, so
  ;; later calls reuse it.
  (or @organizations-db
      (let [db-atom (fa/create-file-atom! {}
                                          (u/get-data-path "organizations.db"))]
        (reset! organizations-db db-atom)
        db-atom)))

(defn add-org!
  "Create a new 'org'. Automatically assign it a member with the
  'admin' role.
  
  Return the org ID."
  [org-name admin-email]
  {:pre [(not (nil? org-name))
         (not-empty org-name)
         (not-empty admin-email)]}
  ;; Ids are "O-" followed by u/r-id; the admin member gets the role set #{:admin}, and both
  ;; timestamps share one Date.
  (let [id (str "O-" (u/r-id))
        timestamp (java.util.Date.)]
    (swap! (get-orgs-db) assoc id
           {:org-name org-name
            :members {admin-email {:roles #{:admin}}}
            :created-at timestamp
            :last-update timestamp})
    id))

(defn get-org
  "Get the organization info if it exsits. The org-id \"public\" will
  always return something."
  [org-id]
  ;; "public" is answered without reading the db and carries no :members.
  (if (= org-id "public")
    {:org-name "Public" :id "public"}
    (let [org (get @(get-orgs-db) org-id)]
      (if (nil? org)
        nil
        (assoc org :id org-id)))))

(defn assoc-in-org!
  [org-id ks v]
  (if-let [org (get-org org-id)]
    (let [db (get-orgs-db)
          ;; an empty key path replaces the whole org
          new-org (if-not (empty? ks)
                    (assoc-in org ks v)
                    v)]
      (swap! db assoc org-id
             (assoc new-org :last-update
                    (java.util.Date.))))
    ;; Unknown ids raise instead of creating an entry.
    (throw (Exception. "Organization does not exist"))))

(defn add-org-member!
  "Add (or update) a member to the organization"
  [org-id email roles]
  (assert (set? roles) "'roles' must be a set of keywords.")
  (let [members (:members (get-org org-id))]
    (assoc-in-org! org-id [:members] (assoc members email {:roles roles}))))

(defn delete-org!
  "Delete all data from org and dissociate it from the org atom."
  [org-id]
  ;; Files under "orgs/<id>" are removed before the entry is dissociated.
  (u/delete-recursively! (org-filepath org-id))
  (swap! (get-orgs-db) dissoc org-id))

(defn get-org-id-by-name
  "Given an org name, return an org-id (if the organization exists)."
  [org-name]
  ;; Scans all orgs and returns the first id whose :org-name matches, or nil through some-> when
  ;; none does.
  (some-> (first (filter (fn [[k v]]
                           (= org-name (get v :org-name)))
                         @(get-orgs-db)))
          key))

(defn get-org-members
  "Return a collection of the organization's members. 
   Members are of the form {:email ... :roles ...}"
  [org-id]
  (get-in @(get-orgs-db) [org-id :members]))

(defn is-member?
  "Return the member map (:roles, :email) if the email provided is a
  member of org."
  [org-id email]
  ;; members are stored as a map keyed by email
  (when-let [member (get (get-org-members org-id) email)]
    (assoc member :email email)))

(defn get-orgs-for-member
  "Return a collection of organization keys for which 'email' is a
   member."
  [email]
  (map
   key
   (filter (fn [kv]
             ;; Matches when email is one of the keys of the org's :members map; the result is a
             ;; lazy sequence.
             (some #{email} (keys (get (val kv) :members))))
           @(get-orgs-db))))

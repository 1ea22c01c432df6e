;; Stores user records in a file-backed atom, keyed by email. New users get their password hashed,
;; a default role and creation/update timestamps. Later changes go through assoc-in-user!, which
;; refreshes :last-update on each write.
(ns zalriza.db.users
  (:require [zalriza.db.file-atom :as fa]
            [buddy.hashers :as hs])
  (:import [java.util Date]))

;; Holds a map of email to user record, starting empty.
(def users (fa/create-file-atom! {} "data/users.db"))

;; Base functions.
(defn get-user
  [email]
  (get @users email))

(defn- add-user!*
  "Add a new user in the database. Can't be empty, nil, or already
  exist. This version DOES NOT ENCRYPT the password"
  [{:keys [email roles] :as data}]
  {:pre [(not-empty email)
         ;; The duplicate check rejects re-adding an existing email instead of overwriting it.
         (not (get-user email))]}
  (let [timestamp (Date.)]
    (swap! users
           ;; Users without roles get the :user role.
           assoc email (assoc data
                              :roles (or roles #{:user})
                              :created-at timestamp
                              :last-update timestamp))))

(defn add-user!
  "Add a new user in the database. Can't be empty, nil, or already
  exist."
  [{:keys [email password] :as data}]
  (assert (get data :password) "Missing password")
  (add-user!*
   ;; Hashing happens here, so add-user!* only ever receives the hashed password.
   (update-in data [:password] #(hs/encrypt %))))

(defn delete-user!
  "Remove the user"
  [email]
  (swap! users dissoc email))

(defn get-in-user
  [email ks]
  (get-in @users (cons email ks)))

(defn assoc-in-user!
  [email ks v]
  (if-let [user-data (get-user email)]
    (swap! users assoc email
           ;; An empty ks replaces the whole record with v, which must then be a map so
           ;; :last-update can be added.
           (assoc (if (seq ks)
                    (assoc-in user-data ks v)
                    v)
                  :last-update (Date.)))
    (throw (Exception. "User does not exist"))))

;; These are less core, but also good functions to have around in this
;; simple approach.
(defn update-password!
  "Change the user's password (hash)."
  [email new-password]
  (assoc-in-user! email [:password] (hs/encrypt new-password)))

(defn valid-password?
  [email password]
  (hs/check password (:password (get-user email))))

(defn list-users
  "Return a list of all the emails"
  []
  ;; Returns nil rather than an empty list when there are no users.
  (keys @users))

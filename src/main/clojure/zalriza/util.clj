;; Builds paths under the relative "data" directory, writes files after creating their parent
;; directories, and deletes file trees depth-first.
(ns zalriza.util
  (:require [clojure.java.io :as io]
            [clojure.string :as s]
            [zalriza.helperfn :as hf]))

(def data-path "data")

(defn get-data-path [& args]
  (str data-path
       ;; With no args the result is just "data"; args "a" "b" give "data/a/b".
       (when-not (empty? args)
         (str "/" (s/join "/" args)))))

(defn mkdir-spit!
  "Try to make the directories leading to the file if they don't
  already exists."
  [f content]
  (io/make-parents f)
  (spit f content))

(defn delete-recursively!
  [file-path]
  (try 
    ;; the fn receives itself as first argument to recurse into directories
    (let [func (fn [func f]
                 (when (.isDirectory f)
                   (doseq [f2 (.listFiles f)]
                     (func func f2)))
                 ;; Children go first because a non-empty directory can't be deleted.
                 (io/delete-file f))]
      (func func (io/file file-path)))
  ;; Any exception, such as a missing path, is swallowed and nil is returned.
  (catch Exception e)))

(def r-id hf/r-id)

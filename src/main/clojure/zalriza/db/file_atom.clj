;; Stores Clojure data in a file with nippy and keeps it in an atom whose watch rewrites the file
;; after each change. Reading fails quietly to nil, so a missing or unreadable file falls back to
;; the default value the caller passes in.
(ns zalriza.db.file-atom
  (:require [taoensso.nippy :as nippy]
            [clojure.java.io :as io])
  (:import (java.io DataInputStream DataOutputStream)))

(defn save-data! [file-path data]
  (io/make-parents file-path)
  (with-open [^java.io.OutputStream w (io/output-stream file-path)]
    (nippy/freeze-to-out! (DataOutputStream. w) data)))

(defn load-data [file-path]
  (try (with-open [^java.io.InputStream r (io/input-stream file-path)]
         (nippy/thaw-from-in! (DataInputStream. r)))
       ;; Any exception, including a missing file, yields nil.
       (catch Exception e nil)))

(defn mkdir-spit!
  "Try to make the directories leading to the file if they don't
  already exists."
  [f content]
  (io/make-parents f)
  (spit f content))

;; Atom seeded from the file's saved state (or `data` when none can be
;; read); every change is written back to the file.
(defn create-file-atom!
  [data file-path]
  (let [file-data (load-data file-path)
        atom-data (if file-data file-data data)
        file-atom (atom atom-data)]
    ;; The watch writes the whole latest state on the thread that changed the atom, one writer at a
    ;; time, so a slower writer never leaves an older state in the file.
    (add-watch file-atom :save-changes (fn [k r old-state new-state]
                                         (locking file-atom
                                           (save-data! file-path
                                                       @r))))
    file-atom))

;; Stand-in for yada.resources.file-resource (not served by any registry here):
;; respond-with-file only.
(ns yada.resources.file-resource
  (:require [ring.util.mime-type :as mime]))

(defn respond-with-file
  "The ctx's response answering the file with its content type."
  [ctx ^java.io.File file index-files]
  (assoc (:response ctx)
         :status 200
         :headers {"content-type" (or (mime/ext-mime-type (.getName file)) "application/octet-stream")
                   "content-length" (str (.length file))}
         :body file))

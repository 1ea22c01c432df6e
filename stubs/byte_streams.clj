;; Stand-in for byte-streams (not served by any registry here): to-byte-array only.
(ns byte-streams
  (:import (java.io InputStream ByteArrayOutputStream)))

(defn to-byte-array
  "Bytes of a string (UTF-8), a byte array or an input stream."
  [x]
  (cond
    (string? x) (.getBytes ^String x "UTF-8")
    (bytes? x) x
    (instance? InputStream x) (let [out (ByteArrayOutputStream.)]
                                (.transferTo ^InputStream x out)
                                (.toByteArray out))
    :else (throw (IllegalArgumentException. (str "Cannot convert " (type x) " to bytes")))))

;; Stand-in for buddy.hashers (not served by any registry here): salted PBKDF2 (HmacSHA256)
;; hashes from the JDK, stored as "pbkdf2+sha256$<salt>$<iterations>$<hash>".
(ns buddy.hashers
  (:require [clojure.string :as str])
  (:import (javax.crypto SecretKeyFactory)
           (javax.crypto.spec PBEKeySpec)
           (java.security SecureRandom MessageDigest)
           (java.util Base64)))

(defn- pbkdf2 [^String password ^bytes salt iterations]
  (.getEncoded (.generateSecret (SecretKeyFactory/getInstance "PBKDF2WithHmacSHA256")
                                (PBEKeySpec. (.toCharArray password) salt (int iterations) 256))))

(defn encrypt
  "Hash the password with a fresh random salt."
  [password]
  (let [salt (byte-array 16)
        iterations 100000
        enc #(.encodeToString (Base64/getEncoder) %)]
    (.nextBytes (SecureRandom.) salt)
    (str/join "$" ["pbkdf2+sha256" (enc salt) iterations (enc (pbkdf2 password salt iterations))])))

(defn check
  "True if the password matches the encrypted one."
  [attempt encrypted]
  (boolean
   (when (and attempt encrypted)
     (let [[_ salt iterations hash] (str/split encrypted #"\$")
           dec #(.decode (Base64/getDecoder) ^String %)]
       ;; Always recomputes PBKDF2-SHA256 and ignores the prefix. buddy.hashers instead reads the
       ;; algorithm from the stored string.
       (MessageDigest/isEqual (dec hash)
                              (pbkdf2 attempt (dec salt) (Long/parseLong iterations)))))))

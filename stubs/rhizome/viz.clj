;; Stand-in for rhizome.viz (not served by any registry here): zalriza.grid.relations2 requires
;; the namespace and calls none of its members. instaparse.viz loads it when present and refers
;; to the members below; graph rendering (Graphviz) is not rebuilt, so they refuse.
(ns rhizome.viz)

(defn- no-renderer [& _]
  (throw (UnsupportedOperationException. "No graph renderer in this build")))

(def tree->image no-renderer)
(def view-image no-renderer)
(def save-image no-renderer)

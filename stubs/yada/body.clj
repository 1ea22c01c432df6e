;; Stand-in for yada.body (not served by any registry here): zalriza.api.api requires the
;; namespace and calls none of its members; yada.resource renders the bodies.
(ns yada.body)

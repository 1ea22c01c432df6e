;; Stand-in for manifold.deferred (not served by any registry here). The project requires the
;; namespace but calls none of its members: the aleph.http stand-in answers synchronously.
(ns manifold.deferred)

;; Adds link components to a grid through the shared component adder.
(ns zalriza.grid.link
  (:require [zalriza.grid.components :as c]
            [zalriza.helperfn :as hf]))

(defn add-link
  "Add a text box to the grid. Return [grid new-id]."
  [grid props coord]
  ;; Only the :lnk kind is fixed here; props and coord pass through unchanged.
  (c/add grid :lnk props coord))

(ns zalriza.grid.require
  (:require [zalriza.grid.components :as c]
            [zalriza.grid.conduits :as cnd]
            [zalriza.grid.enclosure :as enc]
            [zalriza.grid.groups :as groups]
            [zalriza.grid.objects :as obj]
            [zalriza.grid.text-box :as txt]
            [zalriza.grid.selection :as selection]
            [zalriza.grid.template :as tpl]
            [zalriza.grid.sponsored.hydro-quebec.saeb :as saeb]))

(ns zalriza.grid.relations2
  (:require [zalriza.grid.components :as c]
            [zalriza.grid.require :as req]
            [zalriza.grid.relations :as rel]
            [zalriza.helperfn :as hf]
            [clojure.set :as cs]
            [zalriza.grid.require]
            [loom.graph :as loom]
            [rhizome.viz :as viz]))

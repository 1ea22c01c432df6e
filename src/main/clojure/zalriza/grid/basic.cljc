;; Treats grid cells as [x y] coordinates, groups them into regions joined by straight or diagonal
;; steps, and turns each cell into outline line segments for drawing. The `directions` map drives
;; everything: neighbor lookup, flood fill, per-side edges and rotation of the conduit templates.
;; The segments each cell gets depend on which of its eight neighbors are also in coords.
;; `sort-and-separate-segments` then chains those segments end to start into continuous paths.
(ns zalriza.grid.basic
  (:require [clojure.set :as cs :refer [union difference]]))

;; Offsets use y growing downward, so :d is [0 1] and :u is [0 -1]. The four two-letter keys are
;; diagonal steps: regions join through all eight keys, outlines are drawn on the four sides only.
(def directions
  {:l [-1 0]
   :r [1 0]
   :u [0 -1]
   :d [0 1]
   :lu [-1 1]
   :ld [-1 -1]
   :ru [1 1]
   :rd [1 -1]})

(defn offset-coords
  "Offset the starting coordinate by the given amount, returning the
  result coordinate."
  [[x y] [dx dy]]
  [(+ x dx) (+ y dy)])

(defn diff-coords
  "Vector difference between the 2 sets of coordinates."
  [[row col] [row2 col2]]
  [(- row2 row) (- col2 col)])

(defn neighbors
  "Return the coordinates of all neighboring squares of the given
  coord."
  [origin]
  ;; `map` stops when the eight offsets run out, so the infinite `repeat` is safe. No offset is [0
  ;; 0], so origin never counts as its own neighbor.
  (map offset-coords
       (vals directions)
       (repeat origin)))

(defn touching-neighbors
  [coords origin]
  (cs/intersection (set coords)
                   (set (neighbors origin))))

(defn touching-from
  "Return all coordinates touching from the given coord (including
  itself)."
  [coords origin]
  ;; Flood fill over eight-way steps. Origin is always in the result, even when it is not in
  ;; coords.
  (loop [walked #{}
         to-walk #{origin}]
    (if (empty? to-walk)
      walked
      (let [current (first to-walk)
            walked (conj walked current)
            to-walk (disj to-walk current)
            candidates (touching-neighbors coords current)
            to-walk (union to-walk (difference candidates walked))]
        (recur walked to-walk)))))

(defn touching-neighbors-dir
  "Return a set of directions (:u :d :l :r) of the touching
  neighbors."
  [coords origin]
  ;; The difference is neighbor minus origin, so it matches a `directions` value. For example,
  ;; neighbor [3 4] of origin [3 3] gives [0 1], which maps to :d.
  (let [coords-set (set (map #(diff-coords origin %)
                             (touching-neighbors coords origin)))
        inv-directions (cs/map-invert directions)]
    (set (map #(get inv-directions %) coords-set))))

(defn touching-regions
  "Return a map with all the touching regions."
  [coords]
  (loop [remaining (set coords)
         region-map {}
         n 0]
    (if (empty? remaining)
      region-map
      ;; Each pass floods from whichever coord the set yields first and then removes that whole
      ;; region. Regions are keyed 0, 1, 2… in the order they are found.
      (let [next-coord (first remaining)
            next-region-coords (touching-from coords next-coord)]
        (recur (difference remaining next-region-coords)
               (assoc region-map n next-region-coords)
               (inc n))))))

(defn generate-segments-coords
  [coords current-coord]
  ;; Each side's edge, as offsets from the cell's corner coordinate. For example, :r on [2 5] gives
  ;; [[3 5] [3 6]].
  (let [dir-op {:r [[1 0] [1 1]]
                :l [[0 0] [0 1]]
                :d [[0 1] [1 1]]
                :u [[0 0] [1 0]]}
        segment-dir (difference (set (keys dir-op))
                                (touching-neighbors-dir coords current-coord))]
    (for [s segment-dir]
      (let [[init end] (get dir-op s)]
        [(offset-coords current-coord init)
         (offset-coords current-coord end)]))))

(defn generate-segments
  [coords]
  (apply concat
         (for [c coords]
           (generate-segments-coords coords c))))

(defn rotate-segments
  [segments dir]
  ;; The templates are drawn pointing down (+y). r90 turns [0 1] into [1 0] (:r), r180 into [0 -1]
  ;; (:u), and r270 into [-1 0] (:l).
  (let [r90 (fn [[x y]] [y (- x)])
        r180 (fn [[x y]] [(- x) (- y)])
        r270 (fn [[x y]] [(- y) x])]
    ;; Any other key, including the diagonals, stays unrotated like :d.
    (cond
      (= dir :d) (mapv identity segments)
      (= dir :r) (mapv #(mapv r90 %) segments)
      (= dir :u) (mapv #(mapv r180 %) segments)
      (= dir :l) (mapv #(mapv r270 %) segments)
      :else (mapv identity segments)
      )))

(defn translate-segments
  [segments offset-coord]
  (let [[offset-x offset-y] offset-coord
        t (fn [[x y]] [(+ x offset-x) (+ y offset-y)])]
    (mapv #(mapv t %) segments)))

(defn gen-segments-coord
  [coords current-coord conduit-width-fraction]
  ;; With fraction 0.7: conduit-width is 0.7, half-width is 0.35, and space is 0.15. So half-width
  ;; plus space is 0.5, which reaches the cell edge from the center.
  (let [square-size 1
        conduit-width (* square-size conduit-width-fraction)
        half-width (/ conduit-width 2)
        half-square (/ square-size 2)
        space (/ (- square-size conduit-width) 2)
        neighbors (touching-neighbors-dir coords current-coord)]
    (mapcat
     (fn [dir]
       (translate-segments
        ;; Templates are centered on the origin. They are shifted by half a square to the cell's
        ;; center, then by the cell coordinate.
        (translate-segments
         (rotate-segments
          ;; If a neighbor lies in this direction, two parallel walls run out to the edge and leave
          ;; an opening. Otherwise a single cap line closes that side at half-width.
          (if (some #{dir} neighbors)
            [[[(- half-width) half-width] [(- half-width) (+ half-width space)]]
             [[half-width half-width] [half-width (+ half-width space)]]]
            [[[(- half-width) half-width] [half-width half-width]]])
          dir)
         [half-square half-square])
        current-coord))
     [:l :r :u :d])))

(defn generate-segments-with-fraction
  ;; The single-argument form uses a conduit width of 0.7 of a square.
  ([coords conduit-width-fraction]
   (apply concat
          (for [c coords]
            (gen-segments-coord coords c conduit-width-fraction))))
  ([coords]
   (generate-segments-with-fraction coords 0.7)))

(declare sort-and-separate-segments)

(defn sort-and-separate-segments*
  "Sort the segment such as making it possible to draw them with an
  SVG path. Return a collection of continuous paths."
  [segments]
  (let [[accum remaining-seg]
        (loop [accum []
               current-segment (first segments)
               segments (rest segments)]
          (let [[_ end] current-segment
                [match next-seg] (some (fn [seg]
                                         (let [[c1 c2] seg]
                                           (when-let [m (or (when (= c1 end) c1)
                                                            (when (= c2 end) c2))]
                                             [m seg])))
                                       segments)
                remaining-seg (remove #{next-seg} segments)
                directional-next-seg (if (= (first next-seg) match)
                                       next-seg
                                       (reverse next-seg))]
            ;; Chaining goes on while a match exists. Leftovers then start new paths through the
            ;; recursive call.
            (if match
              (recur (conj accum current-segment)
                     directional-next-seg
                     remaining-seg)
              [(conj accum current-segment) remaining-seg])))]
    (if (seq remaining-seg)
      (cons accum (reverse (sort-and-separate-segments remaining-seg)))
      [accum])))

;; The recursive call inside `sort-and-separate-segments*` goes through this var.
(def sort-and-separate-segments sort-and-separate-segments*)

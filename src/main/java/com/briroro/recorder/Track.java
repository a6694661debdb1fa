/*
 * Holds one track's pieces in insertion order together with the track length, and answers
 * placement questions about them. hasRoomAt and addPieceAt scan for a piece containing a time and
 * for the nearest piece starting after it; adjustPiece clamps a new range to the gap found by
 * getNeighborBounds. getPieces hands out the live list, so PieceSliderDragHelper's edits to piece
 * times land here directly.
 */
package com.briroro.recorder;

import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 轨道数据
 */
public class Track {
    private List<TrackPiece> pieces = new ArrayList<>();
    private long length;

    public void setLength(long length) {
        this.length = length;
    }

    public List<TrackPiece> getPieces() {
        return pieces;
    }

    public TrackPiece getPieceById(long sequence) {
        for (TrackPiece piece : pieces) {
            if (piece.sequence == sequence) {
                return piece;
            }
        }
        return null;
    }

    /**
     * 查找给定时间点是否有片段，如果存在返回，否则返回 null
     * @return {@link TrackPiece} time 所在的片段信息
     */
    public TimeRange findPieceAt(long time) {
        for (TrackPiece piece : pieces) {
            // Both ends are inclusive, so at a time where two pieces touch the one earlier in the
            // list is returned.
            if (time >= piece.startTime && time <= piece.endTime) {
                return piece;
            }
        }
        return null;
    }

    public long getLength() {
        return length;
    }

    public boolean hasRoomAt(long time) {
        long length = this.length;
        for (TimeRange range : pieces) {
            // Fails when time is inside a piece, end exclusive; otherwise the limit shrinks to the
            // start of the nearest later piece. Example: length 10000, a piece at 5000–6000 and
            // time 4200 give limit 5000 and a gap of 800, under the 1000 minimum, so false.
            if (time >= range.startTime && time < range.endTime) {
                return false;
            } else if (time <= range.endTime && time < range.startTime) {
                length = Math.min(length, range.startTime);
            }
        }
        return !(length - time < 1000);
    }

    /**
     * 在指定的位置添加一个片段，后面空间不足时截止到下一个片段的起点或轨道末尾
     * @param startTime 起始位置
     * @param timeLine 片段的默认长度
     * @return 返回添加的 TrackPiece , 位置已被占用时返回 null
     */
    public TimeRange addPieceAt(long startTime, int timeLine, long sequence) {

        TrackPiece piece;
        long endTime = length;
        for (TimeRange range : pieces) {
            if (startTime >= range.startTime && startTime < range.endTime) {
                return null;
            } else if (startTime <= range.endTime && startTime < range.startTime) {
                endTime = Math.min(endTime, range.startTime);
            }
        }

        // Full default length when it fits, else cut at the next piece or the track end; e.g.
        // start 3000, timeLine 5000 and a piece at 6000 yield 3000–6000.
        if (endTime - startTime >= timeLine) {
            piece = new TrackPiece(sequence, startTime, startTime + timeLine);
        } else {
            piece = new TrackPiece(sequence, startTime, endTime);
        }

        addPiece(piece);
        return piece;
    }

    /**
     * 调整 TrackPiece 的起始位置和结束位置，调整范围限制在相邻片段或轨道的边界之内
     * @return 调整成功返回 true，找不到片段返回 false
     */
    public boolean adjustPiece(long sequence, long startTime, long endTime) {
        Pair<Long, Long> neighborBounds = getNeighborBounds(sequence);
        if (neighborBounds == null) {
            return false;
        }
        // Each end is clamped separately, keeping the piece inside the gap between its neighbours.
        if (startTime < neighborBounds.first){
            startTime = neighborBounds.first;
        }
        if (endTime > neighborBounds.second){
            endTime = neighborBounds.second;
        }

        // Not null here, because getNeighborBounds already found the same sequence.
        TimeRange range = findPieceById(sequence);
        range.startTime = startTime;
        range.endTime = endTime;
        return true;
    }

    public TrackPiece findPieceById(long sequence) {
        for (TrackPiece range : pieces) {
            if (range.sequence == sequence) {
                return range;
            }
        }
        return null;
    }

    public Pair<Long, Long> getNeighborBounds(long sequence) {
        // Sorts a copy, leaving the stored list's insertion order intact.
        List<TrackPiece> pieces = new ArrayList<>(this.pieces);
        TimeRange curPiece = findPieceById(sequence);
        if (curPiece == null) {
            return null;
        }
        Collections.sort(pieces);
        long startBound = 0;
        long endBound = length;

        for (TimeRange piece : pieces) {
            // Pieces ending at or before this piece's start raise the lower bound, and pieces
            // starting at or after its end lower the upper one; e.g. neighbours 0–1500 and
            // 8000–9000 around 3000–6000 give (1500, 8000).
            if (piece.endTime <= curPiece.startTime) {
                startBound = Math.max(startBound, piece.endTime);
            }
            if (piece.startTime >= curPiece.endTime) {
                endBound = Math.min(endBound, piece.startTime);
            }
        }

        return new Pair<>(startBound, endBound);
    }

    public Pair<Long, Long> getBoundsAt(long time) {
        List<TrackPiece> pieces = new ArrayList<>(this.pieces);
        Collections.sort(pieces);
        long startBound = 0;
        long endBound = length;

        for (TimeRange piece : pieces) {
            // Same gap search around a single time; a piece strictly covering time changes neither
            // bound, so with only that piece the result is (0, length).
            if (piece.endTime <= time) {
                startBound = Math.max(startBound, piece.endTime);
            }
            if (piece.startTime >= time) {
                endBound = Math.min(endBound, piece.startTime);
            }
        }
        return new Pair<>(startBound, endBound);
    }

    public void addPiece(TrackPiece piece) {
        Logger.log("Track","addPiece:" + piece);
        pieces.add(piece);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("\n");
        for (TimeRange piece : pieces) {
            sb.append(piece).append("\n");
        }
        sb.append("}");
        return sb.toString();
    }
}

/*
 * Writes the repaired MP4 on a background thread from the tracks and box map made by
 * BrokenMp4Parser. start cancels any earlier task and runs a MuxTask on a new thread. The task
 * first tries to rewrite the damaged file in place and rename it to the destination. If that
 * returns an error, it builds a new destination file and copies the media data into it. The
 * outcome goes to MuxListener.onError, where null means success.
 */
package com.briroro.recorder;

import com.briroro.recorder.module.media.mp4repair.util.RepairException;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * 合并mp4的muxer
 */
class Mp4Muxer {

    public interface MuxListener {
        /**
         * 进度
         */
        void onProgress(Mp4Muxer muxer, int progress);
        
        /**
         * 写出错
         */
        void onError(Mp4Muxer muxer, Exception e);
    }
    
    /**
     * The most recent task; replacing it cancels the old one without waiting for it to end.
     */
    private MuxTask task;
    
    /**
     * 开始合并
     * 
     * @param metadata 元数据
     */
    public void start(List<AbstractTrack> tracks, Map<String, String> metadata,
                      String sourcePath, SampleInfoMap sampleTable, String destPath,
                      MuxListener listener) {
        if (task != null) {
            task.cancel();
        }
        
        task = new MuxTask(tracks, metadata, sourcePath, sampleTable, destPath, listener);
        new Thread(task, "mp4mux").start();
    }
    
    /**
     * 取消合并
     */
    public void cancel() {
        if (task != null) {
            task.cancel();
        }
    }
    
    class MuxTask implements Runnable {
        
        List<AbstractTrack> tracks;
        Map<String, String> metadata;
        String sourcePath;
        SampleInfoMap sampleTable;
        String destPath;
        MuxListener listener;
        
        /**
         * Volatile because cancel comes from another thread; it is read only through the copy
         * callback in writeNormal.
         */
        volatile boolean cancelled = false;
        
        MuxTask(List<AbstractTrack> tracks, Map<String, String> metadata,
                String sourcePath, SampleInfoMap sampleTable, String destPath,
                MuxListener listener) {
            this.tracks = tracks;
            this.metadata = metadata;
            this.sourcePath = sourcePath;
            this.sampleTable = sampleTable;
            this.destPath = destPath;
            this.listener = listener;
        }
        
        void cancel() {
            cancelled = true;
        }
        
        /**
         * onError is called exactly once: null when the fast write succeeds, otherwise the result
         * of the normal write, which is also null on success.
         */
        @Override
        public void run() {
            Exception e = writeFast();
            if (e != null) {
                e = writeNormal();
            }
            if (listener != null) {
                listener.onError(Mp4Muxer.this, e);
            }
        }
        
        /**
         * 快的方式合并(直接在原来的文件上修改)
         */
        private Exception writeFast() {
            MediaTracks mediaTracks = null;
            Exception error = null;
            try {
                SampleInfoMap.SampleInfo mdatBox = sampleTable.getSample(Mp4Box.AtomType.TYPE_MDAT);
                if (mdatBox == null) {
                    throw new RepairException("No mdat box found!");
                }
                SampleInfoMap.SampleInfo ftypBox = sampleTable.getSample(Mp4Box.AtomType.TYPE_FTYP);
                if (ftypBox == null) {
                    throw new RepairException("No ftyp box found!");
                }
                
                // 跳转到mdat box的位置後面，准备写moov box
                mediaTracks = new MediaTracks(sourcePath, "rw");
                // Seeks past the ftyp box by adding its three recorded values.
                mediaTracks.seek(ftypBox.offset + ftypBox.size + ftypBox.timeUs);
                // Any gap between the end of ftyp and the start of mdat is filled, and a gap
                // smaller than the 8-byte minimum box header is rejected; e.g. ftyp ending at 32
                // with mdat at 40 gives 8 bytes of padding.
                int padding = (int) (mdatBox.offset - mediaTracks.getFilePointer());
                if (padding > 0) {
                    if (padding < 8) {
                        throw new RepairException("Format error");
                    }
                    mediaTracks.writePadding(padding);
                }
                mediaTracks.seek(mdatBox.offset);
                mediaTracks.setSorted(sampleTable.isSorted());
                // The new moov goes right after the mdat box's recorded end.
                mediaTracks.seek(mdatBox.offset + mdatBox.size + mdatBox.timeUs);
                mediaTracks.writeMoov();
                
                // 写入moov box
                mediaTracks.writeTracks(tracks, metadata);
                
                // 设置文件长度，删除后面无用的数据
                mediaTracks.setLength(mediaTracks.getFilePointer());
                
                // 重命名
                FileUtils.delete(new File(destPath));
                // Renaming replaces the destination just deleted; a failed rename becomes an error
                // and so starts the normal write.
                if (!FileUtils.renameFile(sourcePath, destPath)) {
                    throw new RepairException("rename file failed");
                }
                
                Logger.i("mwr", "write fast successfully");
            } catch (Exception e) {
                error = e;
            } finally {
                // Close errors are ignored, so the returned error reflects only the main steps.
                try {
                    if (mediaTracks != null) {
                        mediaTracks.close();
                    }
                } catch (IOException e) {
                }
            }
            
            return error;
        }
        
        /**
         * 普通方式合并
         */
        private Exception writeNormal() {
            SampleReader reader = null;
            MediaTracks mediaTracks = null;
            Exception error = null;
            try {
                SampleInfoMap.SampleInfo mdatBox = sampleTable.getSample(Mp4Box.AtomType.TYPE_MDAT);
                if (mdatBox == null) {
                    throw new RepairException("No mdat box found!");
                }
                
                // 创建转换器，准备跳到mdat box的位置开始补充数据
                reader = new SampleReader(sourcePath);
                // Starts reading after the mdat box's offset and size, ready for copyMdat.
                reader.seek(mdatBox.offset + mdatBox.size);
                
                // 创建目标文件，并写入ftyp box和moov box
                FileUtils.delete(new File(destPath));
                mediaTracks = new MediaTracks(destPath, "rw");
                mediaTracks.writeFileHeader();
                // File header and moov are written before the media data is copied after them.
                mediaTracks.writeTracks(tracks, metadata);

                // 开始补充数据
                mediaTracks.copyMdat(reader, sampleTable.isSorted(), new MediaTracks.WriteCallback() {
                    
                    @Override
                    public void onProgress(int progress) {
                        if (listener != null) {
                            listener.onProgress(Mp4Muxer.this, progress);
                        }
                    }
                    
                    @Override
                    public boolean isCancelled() {
                        return cancelled;
                    }
                });
                
                Logger.i("mwr", "write normal successfully");
            } catch (Exception e) {
                error = e;
            } finally {
                try {
                    if (mediaTracks != null) {
                        mediaTracks.close();
                    }
                } catch (IOException e) {
                }
                if (reader != null) {
                    reader.close();
                }
            }
            
            return error;
        }
    }
}

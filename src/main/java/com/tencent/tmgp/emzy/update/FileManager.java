package com.tencent.tmgp.emzy.update;

/** Manages the update files; UpdateEngineActivity only creates it. */
public class FileManager {
}

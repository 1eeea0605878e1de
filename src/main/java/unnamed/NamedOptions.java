/*
 * Maps a lowercase option name to the index of its first match in getOptions, the index
 * callFunction takes.
 */
package unnamed;

import java.util.Vector;

/**
 * 具名選項的基類
 *
 * 子類必須實现：
 * - getOptions()：傳回選項名稱
 * - callFunction()：以參數呼叫第 i 個函數
 */
public abstract class NamedOptions {
   public abstract String[] getOptions();
   public abstract Labeled callFunction(ExecutionContext ctx, Vector vec, int i);

   /**
    * 以選項名稱的小寫形式比對 name
    * 傳回第一个符合的索引（找不到傳回 -1）
    */
   public final int indexOfOption(String name) {
      String[] arr = getOptions();
      if(arr != null) {
         for(int i = 0; i < arr.length; ++i) {
            // Only the stored names are lowercased, so name must already be lowercase and
            // non-null.
            if(name.equals(arr[i].toLowerCase())) {
               return i;
            }
         }
      }
      return -1;
   }
}

/*
 * Binds each File of the given list to an item_recovery_record row.
 */
package com.melbenex.feature.setting.refund.recovery

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.melbenex.util.RecoveryFileUtils
import file.recovery.restore.undelete.photo.recover.lost.video.cn.R
import java.io.File

/**
 * One row per recovered file: its name and its size.
 */
class RecoveryRecordAdapter(
  data: MutableList<File>
) : BaseQuickAdapter<File, BaseViewHolder>(R.layout.item_recovery_record, data) {

  override fun convert(holder: BaseViewHolder, item: File) {
    // The size is read at bind time, and length() gives 0 for a file deleted since it was listed.
    // Only the last path segment is shown as the name.
    holder.setText(R.id.tv_recovery_record_item_name, item.name)
      .setText(R.id.tv_recovery_record_item_size, RecoveryFileUtils.getFormattedSize(item.length()))
  }
}

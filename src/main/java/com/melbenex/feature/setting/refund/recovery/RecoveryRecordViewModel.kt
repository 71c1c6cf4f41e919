package com.melbenex.feature.setting.refund.recovery

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.melbenex.util.PathHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * The records are the files the app has recovered, i.e. the files in its recovery folder
 * (PathHelper.getRecoveredDeepRecoveryDir, DCIM/MelbeNex).
 */
class RecoveryRecordViewModel : ViewModel() {

  private val _records = MutableLiveData<List<File>>()
  val records: LiveData<List<File>>
    get() = _records

  /**
   * Lists the folder off the main thread. Recovered files are named by their recovery time
   * (yyyyMMddHHmmssSSS), so sorting by name descending puts the newest first. A missing folder
   * gives an empty list.
   */
  fun loadRecords() {
    viewModelScope.launch {
      _records.value = withContext(Dispatchers.IO) {
        PathHelper.getRecoveredDeepRecoveryDir().listFiles()
          ?.filter { it.isFile }
          ?.sortedByDescending { it.name }
          .orEmpty()
      }
    }
  }
}

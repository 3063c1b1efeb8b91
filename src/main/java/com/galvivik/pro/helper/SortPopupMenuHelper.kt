/*
 * Builds the sort popup menu, saves the chosen sort order through Authentication and reports it to
 * the SortListener. createPopupMenu must run before showPopupMenu, because popupMenu is lateinit
 * and showing it uninitialised throws. The current type starts from authentication.getSort() and
 * changes only through menu clicks.
 */
package com.galvivik.pro.helper

import android.content.Context
import android.os.Build
import android.view.Gravity
import android.view.View
import android.widget.PopupMenu
import com.galvivik.pro.R
import com.galvivik.pro.auth.Authentication
import com.galvivik.pro.model.SortType

class SortPopupMenuHelper(
	private val context: Context,
	private val authentication: Authentication,
	private var listener: SortListener
) {
	private lateinit var popupMenu: PopupMenu
	private var type: SortType = authentication.getSort()

	fun createPopupMenu(view: View): SortPopupMenuHelper {
		// Only above Lollipop is the constructor with gravity and style used; older devices get
		// the plain popup.
		popupMenu = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
			PopupMenu(context, view, Gravity.CENTER, 0, R.style.PopupMenuCenter)
		} else {
			PopupMenu(context, view)
		}
		clicks()
		popupMenu.menuInflater.inflate(R.menu.sort_menu, popupMenu.menu)

		// Force the popup to show item icons through its hidden helper
		try {
			// Looks for the private "mPopup" field and calls setForceShowIcon(true) on it. Any
			// failure is only printed, and the menu then shows without icons.
			val fields = popupMenu.javaClass.declaredFields
			for (field in fields) {
				if ("mPopup" == field.name) {
					field.isAccessible = true
					val menuPopupHelper = field.get(popupMenu)
					val classPopupHelper = Class.forName(menuPopupHelper.javaClass.name)
					val setForceIcons = classPopupHelper.getMethod("setForceShowIcon", Boolean::class.javaPrimitiveType)
					setForceIcons.invoke(menuPopupHelper, true)
					break
				}
			}
		} catch (e: Exception) {
			e.printStackTrace()
		}

		return this
	}

	private fun clicks() {
		// Returns true for the three sort items so the click counts as handled, and false for
		// anything else.
		popupMenu.setOnMenuItemClickListener{ item ->
			when (item.itemId) {
				R.id.action_sort_by_name -> {
					selectSortTypeAndShowSortList(SortType.NAME)
					true
				}
				R.id.action_sort_by_size -> {
					selectSortTypeAndShowSortList(SortType.SIZE)
					true
				}
				R.id.action_sort_by_file_modified -> {
					selectSortTypeAndShowSortList(SortType.DATE)
					true
				}
				else -> false
			}
		}
	}

	private fun selectSortTypeAndShowSortList(type: SortType) {
		// Picking the sort type already in use neither saves it nor calls the listener.
		if (this.type == type) {
			return
		}

		this.type = type
		authentication.setSort(type)
		listener.sort(type)
	}

	fun showPopupMenu() {
		popupMenu.show()
	}
	interface SortListener {
		fun sort(sortType: SortType)
	}

}

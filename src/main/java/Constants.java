/**
 * Holds resource slot ids. Each is taken from ResourceStore.nextSlotId when the interface is
 * initialized, in the order the fields are declared.
 */
public interface Constants
{
	// ResourceStore data slots
	int                     IMG_ARROW_LEFT = ResourceStore.nextSlotId(),

							ITEM_IMAGE = ResourceStore.nextSlotId(),

							LABEL_IMAGE = ResourceStore.nextSlotId(),

							SELECTED_IMAGE = ResourceStore.nextSlotId(),

							BOX_TOP_IMAGE = ResourceStore.nextSlotId(),

							BOX_BOTTOM_IMAGE = ResourceStore.nextSlotId(),

							BOX_LINE_IMAGE = ResourceStore.nextSlotId(),

							SHADOW_IMAGE = ResourceStore.nextSlotId(),

							IMG_ARROW_RIGHT = ResourceStore.nextSlotId();
}

/**
 * Slot ids come from nextSlotId in declaration order, so reordering or inserting fields changes
 * every later id.
 */
public interface Constants
{
	// ResourceStore data slots
	int                     slotZ   = ResourceStore.nextSlotId(),

							slotB   = ResourceStore.nextSlotId(),

							slotC   = ResourceStore.nextSlotId(),

							slotS   = ResourceStore.nextSlotId(),

							slotF   = ResourceStore.nextSlotId(),

							slotD   = ResourceStore.nextSlotId(),

							slotL   = ResourceStore.nextSlotId(),

							slotA   = ResourceStore.nextSlotId(),

							slotB2  = ResourceStore.nextSlotId();
}

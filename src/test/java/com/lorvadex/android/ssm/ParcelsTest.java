package com.lorvadex.android.ssm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Parcel;
import android.os.Parcelable;

import com.lorvadex.android.ssm.namedipc.SpacesNamedIpcData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ParcelsTest {

	/**
	 * The parcel is rewound to position 0 so the creator reads from the start. It is recycled even
	 * if reading throws.
	 */
	private static <T extends Parcelable> T roundTrip(T value, Parcelable.Creator<T> creator) {
		Parcel parcel = Parcel.obtain();
		try {
			value.writeToParcel(parcel, 0);
			parcel.setDataPosition(0);
			return creator.createFromParcel(parcel);
		} finally {
			parcel.recycle();
		}
	}

	@Test
	public void spaceInfoKeepsItsFieldsAndRestrictions() {
		SpaceInfo space = new SpaceInfo();
		space.id = 10;
		space.name = "Work";
		space.serialNumber = 7;
		space.partial = true;
		space.statusCode = -3;
		space.restrictions = new ArrayList<>(Arrays.asList("ss_no_space_sharing_receive", "ss_no_space_sharing_send"));

		SpaceInfo copy = roundTrip(space, SpaceInfo.CREATOR);

		assertEquals(space.toString(), copy.toString());
		assertEquals(7, copy.serialNumber);
		assertTrue(copy.partial);
		assertEquals(-3, copy.statusCode);
		// Both parts of ss_no_space_sharing survive the trip, so the composite name reads as
		// present.
		assertTrue(copy.hasRestriction("ss_no_space_sharing"));
		// modifiableRestrictions comes back null after the round trip.
		assertNull(copy.modifiableRestrictions);
	}

	@Test
	public void spaceDescriptorKeepsNameUriAndFlags() {
		SpaceDescriptor descriptor = new SpaceDescriptor.Factory(RuntimeEnvironment.getApplication()).build();
		descriptor.name = "Travel";
		// Bit 28 must come back exactly.
		descriptor.flags = 0x10000000;

		SpaceDescriptor copy = roundTrip(descriptor, SpaceDescriptor.CREATOR);

		assertEquals("Travel", copy.name);
		assertEquals(0x10000000, copy.flags);
		assertEquals(descriptor.registrationUri, copy.registrationUri);
		assertNull(copy.icon);
	}

	@Test
	public void spacePackageInfoKeepsAllButTheIcon() {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.example.mail";
		info.versionCode = 42;
		info.applicationInfo = new ApplicationInfo();
		// mFlags below reads 16, not these flags, so it is SpacePackageInfo's own derived value.
		info.applicationInfo.flags = ApplicationInfo.FLAG_UPDATED_SYSTEM_APP;
		SpacePackageInfo packageInfo = new SpacePackageInfo(info, false);

		// With no label, mName equals the package name, and the icon is null after the round trip.
		assertEquals("SpacePackageInfo [mName=com.example.mail, mPackageName=com.example.mail, mFlags=16,"
				+ " mIcon=null, mVersionCode=42]", roundTrip(packageInfo, SpacePackageInfo.CREATOR).toString());
	}

	@Test
	public void namedIpcDataKeepsArgumentsResultAndError() {
		SpaceInfo space = new SpaceInfo();
		space.id = 11;
		SpacesNamedIpcData data = new SpacesNamedIpcData("getSpaces", 10, "name", new SpaceInfo[] { space });
		data.setResult(new SpaceInfo[] { space });
		// Arguments, result and error all cross the parcel, and the error keeps its message.
		data.setError(new IllegalStateException("refused"));

		SpacesNamedIpcData copy = roundTrip(data, SpacesNamedIpcData.CREATOR);

		assertEquals("getSpaces", copy.getName());
		assertEquals(10, copy.getArgs()[0]);
		assertEquals("name", copy.getArgs()[1]);
		assertEquals(11, ((SpaceInfo[]) copy.getArgs()[2])[0].id);
		assertArrayEquals(new String[] { "SpaceInfo{11:null:0}" },
				Arrays.stream((SpaceInfo[]) copy.getResult()).map(Object::toString).toArray());
		assertEquals("refused", copy.getError().getMessage());
	}
}

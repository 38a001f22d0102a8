/*
 * Converts API DTOs into display objects for the current interface language. That language is read
 * from Registry under "lang" and compared against the environment properties lang.kaz and
 * lang.eng. Any other value falls back to the Russian names. observeDgd builds its child list by
 * calling observeUgd for each region. observeCheck also shifts the check timestamp from UTC to the
 * JVM's default zone, using one SimpleDateFormat shared by all calls.
 */
package net.ixrito.ixrito_pro_desktop.mapper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import net.ixrito.ixrito_pro_desktop.dto.CheckDTO;
import net.ixrito.ixrito_pro_desktop.dto.DgdDTO;
import net.ixrito.ixrito_pro_desktop.dto.StoreTypeDTO;
import net.ixrito.ixrito_pro_desktop.dto.UgdDTO;
import net.ixrito.ixrito_pro_desktop.dto.observe.CheckObserveDTO;
import net.ixrito.ixrito_pro_desktop.dto.observe.DgdObserveDTO;
import net.ixrito.ixrito_pro_desktop.dto.observe.StoreTypeObserveDTO;
import net.ixrito.ixrito_pro_desktop.dto.observe.UgdObserveDTO;
import net.ixrito.ixrito_pro_desktop.repository.Registry;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * All methods read the language afresh on each call, so a change in Registry takes effect on the
 * next mapping.
 */
@Component
public class Observer {

	@Autowired
	@Qualifier("MessageSource")
	private MessageSource messageSource;

	@Autowired
	private Environment env;

	/**
	 * Pattern used both to parse the incoming timestamp and to format the local result.
	 */
	private final String dateTimeFormat = "yyyy-MM-dd HH:mm:ss";

	private TimeZone utcTimeZone;

	private TimeZone defaultTimeZone;

	/**
	 * A single formatter instance whose time zone is switched on every conversion; observeCheck
	 * depends on setting UTC before parse and the default zone before format.
	 */
	private SimpleDateFormat dateFormat;

	public Observer() {
		dateFormat = new SimpleDateFormat(dateTimeFormat);
		utcTimeZone = TimeZone.getTimeZone("UTC");
		// The default zone is captured once at construction, so a later change to the JVM default
		// is not seen.
		defaultTimeZone = TimeZone.getDefault();
	}

	/**
	 * Builds the display row for one check. Item-derived fields are filled only when an item
	 * exists, otherwise they stay unset.
	 */
	public CheckObserveDTO observeCheck(CheckDTO check) {
		CheckObserveDTO result = new CheckObserveDTO();

		// Convert the UTC timestamp to local time; keep the raw value if it cannot be parsed
		dateFormat.setTimeZone(utcTimeZone);
		try {
			// A null or malformed createdAt makes parse throw, and the catch copies the raw text
			// instead; with a default zone of UTC+6, "2021-03-01 10:00:00" becomes "2021-03-01
			// 16:00:00".
			Date time = dateFormat.parse(check.getCreatedAt());
			dateFormat.setTimeZone(defaultTimeZone);
			result.setDate(dateFormat.format(time));
		} catch (Exception e) {
			result.setDate(check.getCreatedAt());
		}

		if (check.getItem() != null) {
			result.setItemId(check.getItem().getId());
			if (check.getItem().getStatus() != null) {
				// Only the exact string "valid" selects the valid label; any other non-null status
				// gets the fake label. A null status leaves the status unset. A missing message
				// key yields "".
				if (check.getItem().getStatus().equals("valid")) {
					result.setStatus(messageSource.getMessage("verification.verificationTable.status.valid", null, "",
		                    new Locale(Registry.get("lang"))));
				} else {
					result.setStatus(messageSource.getMessage("verification.verificationTable.status.fake", null, "",
		                    new Locale(Registry.get("lang"))));
				}
			}
			if (check.getItem().getProduct() != null) {
				result.setProductName(check.getItem().getProduct().getName());
				result.setOrganizationName(check.getItem().getProduct().getOrganization());
			}
			// A null product code becomes an empty string, so the display field is never null when
			// an item is present.
			result.setProductCode((check.getItem().getProductCode() != null) ? check.getItem().getProductCode() : "");
		}

		return result;
	}

	/**
	 * Picks the Kazakh or English name when one of them matches the language, falling back to the
	 * Russian name if that translation is null.
	 */
	public DgdObserveDTO observeDgd(DgdDTO dgd) {

		String lang = Registry.get("lang");
		DgdObserveDTO dgdObserve;

		if (lang.equals(env.getProperty("lang.kaz"))) {
			dgdObserve = new DgdObserveDTO(dgd.getId(), (dgd.getNameKk() != null) ? dgd.getNameKk() : dgd.getNameRu());
		} else if (lang.equals(env.getProperty("lang.eng"))) {
			dgdObserve = new DgdObserveDTO(dgd.getId(), (dgd.getNameEn() != null) ? dgd.getNameEn() : dgd.getNameRu());
		} else {
			dgdObserve = new DgdObserveDTO(dgd.getId(), dgd.getNameRu());
		}

		// A null child list leaves the region with no children instead of failing.
		if (dgd.getUgdList() != null) {
			for (UgdDTO ugd : dgd.getUgdList()) {
				dgdObserve.addUgd(observeUgd(ugd));
			}
		}

		return dgdObserve;

	}

	/**
	 * Same language choice as observeDgd, with a fallback to the Russian name when the chosen
	 * translation is null.
	 */
	public UgdObserveDTO observeUgd(UgdDTO ugd) {

		String lang = Registry.get("lang");
		if (lang.equals(env.getProperty("lang.kaz"))) {
			return new UgdObserveDTO(ugd.getId(), ugd.getDgdId(),
					(ugd.getNameKk() != null) ? ugd.getNameKk() : ugd.getNameRu());
		} else if (lang.equals(env.getProperty("lang.eng"))) {
			return new UgdObserveDTO(ugd.getId(), ugd.getDgdId(),
					(ugd.getNameEn() != null) ? ugd.getNameEn() : ugd.getNameRu());
		} else {
			return new UgdObserveDTO(ugd.getId(), ugd.getDgdId(), ugd.getNameRu());
		}

	}

	/**
	 * Unlike the region mappings, no Russian fallback is applied here, so a missing Kazakh or
	 * English name passes through as null.
	 */
	public StoreTypeObserveDTO observeStoreType(StoreTypeDTO storeType) {

		String lang = Registry.get("lang");
		if (lang.equals(env.getProperty("lang.kaz"))) {
			return new StoreTypeObserveDTO(storeType.getId(), storeType.getNameKk());
		} else if (lang.equals(env.getProperty("lang.eng"))) {
			return new StoreTypeObserveDTO(storeType.getId(), storeType.getNameEn());
		} else {
			return new StoreTypeObserveDTO(storeType.getId(), storeType.getNameRu());
		}

	}

}

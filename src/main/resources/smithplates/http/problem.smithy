$version: "2"

namespace smithplates.http

/// Renders an error as an RFC 9457 problem document.
@trait(selector: "structure[trait|error]")
structure problem {
    @required
    type: String

    @required
    title: String

    detail: String
}
